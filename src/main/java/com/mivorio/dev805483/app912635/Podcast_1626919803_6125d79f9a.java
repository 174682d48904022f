/*
 * Shows a podcast's episode list in a RecyclerView and drives playback, downloads and sound
 * setting for it through a bound AudioService, a bound AudioCacheService and a playlist manager
 * service. The playlist is either built straight from resource arrays or, when it is expandable,
 * comes from the manager's LOAD or EXPAND requests. PlaylistManagerReceiver turns the manager's
 * broadcasts into the playlist field, the adapter and the service's list. Both services are bound
 * in onStart and unbound in onStop, and the four local receivers are registered and unregistered
 * in the same two callbacks. CacheRefreshTask brings cached-file state in line with the disk and
 * the playing item whenever a service connects or the cache reports a load, while context menu
 * groups, option items and dialogs route user actions into the play, download, share, track-info
 * and sound flows.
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
import android.content.res.AssetFileDescriptor;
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
import android.content.pm.PackageManager;

public class Podcast_1626919803_6125d79f9a extends MivorioActivity implements
        View.OnClickListener,
        ItemViewHolder.ItemClickListener,
        ItemViewHolder.ContextMenuListener,
        PodcastListAdapter2.AdLoadListener,
        PodcastListAdapter2.AdStateListener {

    /**
     * Reacts to the cache service's local broadcasts, which onStart registers for the DOWNLOADED,
     * STATUS_CHANGE, ALREADY_IN_CACHE, DELETED, LOADED, CANCELLED and ERROR actions. Each branch
     * below matches one action string exactly.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // A status change only asks the adapter to rebind every row, so each row is drawn
            // again with whatever state it reads when it binds.
            if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED".equals(action)
                    ||
                    "com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)
                    ) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");

                if (null != fromUri
                        && fromUri.length() > 0) {
                    if (null != playlist) {
                        playlist.indexOfUri(fromUri);
                    }
                }

            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");

                // The toast appears only when the deleted URI belongs to this screen's playlist;
                // indexOfUri gives -1 for a URI that is not in it, so deletions for other
                // playlists stay silent.
                if (null != fromUri && fromUri.length() > 0) {
                    if ((null != playlist)
                            &&
                            (-1 != playlist.indexOfUri(fromUri))
                            ) {

                        Toast.makeText(
                                Podcast_1626919803_6125d79f9a.this,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");

                // Only the shared cache file or this podcast's own cache file counts, the same two
                // names the cache connection selects and merges, so a load of either may change
                // what this list shows. A new CacheRefreshTask then checks every item, and the
                // rows are redrawn at once.
                if ((null != filename)
                        &&
                        (
                                filename.equals("audio_cache.dat")
                                        ||
                                        filename.equals("Podcast_1626919803_6125d79f9a_cache.dat")
                        )
                        ) {

                    Podcast_1626919803_6125d79f9a.this.cacheRefreshTask = new Podcast_1626919803_6125d79f9a.CacheRefreshTask();

                    if (null != cacheRefreshTask) {
                        Podcast_1626919803_6125d79f9a.this.cacheRefreshTask.execute();
                    }

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");

                // A missing or empty error message shows no toast.
                if (null != errorMessage && errorMessage.length() > 0) {
                    Toast.makeText(
                            Podcast_1626919803_6125d79f9a.this,
                            errorMessage,
                            Toast.LENGTH_LONG
                    ).show();
                }
            }
        }
    }

    /**
     * Follows the audio service's broadcasts only while the service plays this screen's playlist;
     * isPlaylistActive is checked before the action is looked at, so broadcasts about any other
     * playlist are ignored entirely.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                if (null == seekBar) {
                    return;
                }

                // A missing SEEK_POSITION extra counts as 0, moving the bar to its start. The time
                // label is looked up the first time it is needed and kept in currentTimeView,
                // which positionUpdater shares.
                final int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                seekBar.setProgress(position);

                if (null == currentTimeView) {
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }

                if (null != currentTimeView) {
                    currentTimeView.setText(TimeFormatter.format(position));
                }

            } else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");

                // setStatusText also stores the message in statusText, so onSaveInstanceState
                // keeps it across recreation.
                if (null != errorMessage) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!"com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns the playlist manager's results into this screen's state. LOADED and EXPANDED both take
     * the manager's current playlist, set repeat to OFF and the shuffle mode from getShuffleMode,
     * sync it with the service and rebuild the adapter; only LOADED then asks the manager to save
     * it, and only EXPANDED ends the refresh animation. NOT_LOADED falls back to expanding from
     * resources, whose result arrives later as EXPANDED.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev805483.app912635.Podcast_1626919803_6125d79f9a.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // list this screen showed until now. A service holding no list also counts as
                // active, so it receives the loaded list below.
                final boolean playlistIsActive = (
                        (null != audioService)
                                &&
                                (
                                        (null == audioService.getPlaylist())
                                                ||
                                                audioService.getPlaylist().isSameAs(playlist)
                                )
                );

                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Podcast_1626919803_6125d79f9a_PlaylistManager.getCurrentPlaylist();

                // A null current playlist leaves the screen as it was; the options menu is not
                // rebuilt either.
                if (null != loadedPlaylist) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before updateAdapter so the list's current index and playback state
                    // already match the service when rows are bound, and the auto-play check in
                    // updateAdapter sees the new list.
                    syncPlaylistWithService(playlist);

                    updateAdapter();
                    // savePlaylist publishes this same list as the manager's current one and sends
                    // SAVE with the playlist file name that loadPlaylist reads.
                    savePlaylist();

                    // Only a service that was idle or already playing the previous list gets the
                    // new instance; a service busy with another playlist keeps its own.
                    if (playlistIsActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Rebuilding the options menu makes onPrepareOptionsMenu run again, so the
                    // go-to-current-track item follows the new list.
                    Podcast_1626919803_6125d79f9a.this.supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev805483.app912635.Podcast_1626919803_6125d79f9a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that no list was loaded, the list is built anew through
                // EXPAND, whose result comes back as PLAYLIST_EXPANDED below.
                expandPlaylist();
            } else if ("com.mivorio.dev805483.app912635.Podcast_1626919803_6125d79f9a.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean playlistIsActive = (
                        (null != audioService)
                                &&
                                (
                                        (null == audioService.getPlaylist())
                                                ||
                                                audioService.getPlaylist().isSameAs(playlist)
                                )
                );

                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Podcast_1626919803_6125d79f9a_PlaylistManager.getCurrentPlaylist();

                if (null != loadedPlaylist) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    updateAdapter();

                    if (playlistIsActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    Podcast_1626919803_6125d79f9a.this.supportInvalidateOptionsMenu();
                }

                // Stopped whether or not a list came back, ending the spinner that expandPlaylist
                // started.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev805483.app912635.Podcast_1626919803_6125d79f9a.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // ignore...
            } else if ("com.mivorio.dev805483.app912635.Podcast_1626919803_6125d79f9a.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is not
                // one of its constants. Only ERROR_EXPANDING changes anything here, by stopping
                // the refresh animation that an expand started.
                final String statusString = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");

                if (null != statusString) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            // ignore
                            break;
                    }
                }
            }
        }
    }

    /**
     * Dialog ids for showDialog: ID_TRACK_INFO is the filled-in info dialog and
     * ID_GETTING_TRACK_INFO the progress dialog whose preparation starts the lookup.
     * onCreateDialog builds each one and onPrepareDialog fills or starts it.
     */
    private static final int ID_TRACK_INFO = 2;
    private static final int ID_GETTING_TRACK_INFO = 3;

    /**
     * Gates the download entries of the item context menu. Throughout this class (0 != 1) is
     * simply true and (0 == 1) false.
     */
    private static boolean downloadOptionsEnabled = (0 != 1);

    /**
     * Shared by all instances of this screen; isParentReachable asks it about this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * The last text put on the title line by setStatusText, saved under StatusText and shown again
     * in onCreate.
     */
    private String statusText;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * cacheServiceBound is true from the connection's onServiceConnected until onStop or a
     * disconnect; cacheBindRequested stops onStart from binding a second time while a request is
     * still waiting for its connection.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;

    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheRefreshTask cacheRefreshTask;

    private View infoView;
    /**
     * Info dialog state: the scroll offset and texts onPrepareDialog shows, all saved and restored
     * with the instance state. pendingItem is the item whose info is being fetched and infoTask
     * the running fetch; both are cleared when the fetch ends or is cancelled.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * Compared by isNotLastBad with a stream URL; a match skips the stream info fetch and shows
     * the item with empty info. It is saved under LastBad7Html and read back from there.
     */
    volatile String trackInfoError;

    /**
     * True when the list is built by the playlist manager rather than straight from resources; it
     * drives the refresh action, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first moment both the list and the service exist starts track 0, unless
     * autoPlayTrack names a track; it is cleared after that attempt.
     */
    private boolean pendingAutoPlay;
    private boolean instanceRetained;

    /**
     * Set once in onCreate; layoutManager also serves saveScrollPosition and
     * restoreScrollPosition.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * refreshMenuItem exists only while the options menu keeps its refresh item.
     * startProgressWhenReady remembers a refresh animation asked for before that item existed, and
     * onCreateOptionsMenu starts it once the item is there. needRefreshAction decides whether the
     * menu keeps the refresh item at all.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until the info dialog is closed; onPrepareDialog copies texts into
     * the views only while it is set, and it is saved as ShowingTrackInfo so a recreated activity
     * knows track info was on screen.
     */
    boolean infoDialogChanged;

    /**
     * The list this screen shows; null until built in onCreate or delivered by the manager, and it
     * may be swapped for the service's own instance when the audio service connects.
     */
    private Playlist playlist;
    private AdLoader adLoader;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private int toolbarSwatch;

    /**
     * -1 means nothing pending. pendingRingtoneType and pendingTrackIndex carry a sound-setting
     * request across the storage permission prompt and the system write-settings screen, and each
     * path that ends such a request puts both back to -1.
     */
    int appNameRes = -1;
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One reused toast for repeat and shuffle messages, so a new message replaces the text of the
     * one on screen instead of queueing behind it.
     */
    private Toast toast = null;

    private int lastX = -536870913;
    private int lastY = -536870913;

    /**
     * The same pair of flags as for the cache service, here for the AudioService binding.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBindRequested = false;

    /**
     * canSetRingtone, canSetNotification and canSetAlarm gate context groups 1, 2 and 3; canShare
     * gates the context share entry, and showShareAction the share item of the options menu.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;

    private boolean canShare = true;
    private boolean showShareAction = true;

    private boolean blinkVisible = false;

    /**
     * Created when the activity is constructed, so it posts to the main thread; the track info
     * paths use it to run dialog work there.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;
    /**
     * The track to start once the list and service are both ready, read from the launching
     * intent's AutoPlayTrack extra on a fresh start only; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect it takes the service from the binder and reconciles playlists: a service with no
     * list or an empty one gets this screen's list, while a service already holding the same
     * playlist lends its own instance to this screen and the adapter, so both sides share one
     * object. A service busy with another playlist is left alone. A cache refresh and any pending
     * auto-play follow.
     */
    private final ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;

            if ((null != playlist)
                    &&
                    (null != audioService)
                    ) {
                final Playlist activePlaylist = audioService.getPlaylist();

                if ((null == activePlaylist)
                        ||
                        (0 == activePlaylist.size())) {

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);

                } else {
                    // Adopting the service's instance, rather than keeping this screen's copy,
                    // keeps the current index and playback state the service is already using.
                    if (playlist.isSameAs(activePlaylist)) {
                        playlist = activePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        final PodcastListAdapter2 adapter = (PodcastListAdapter2) recyclerView.getAdapter();

                        if (null != adapter) {
                            adapter.setPlaylist(activePlaylist);
                        }
                    }
                }

                // Rerun after every connect so rows show the service's playing or paused item.
                cacheRefreshTask = new Podcast_1626919803_6125d79f9a.CacheRefreshTask();

                if (null != cacheRefreshTask) {
                    cacheRefreshTask.execute();
                }

                // An explicit track wins over pendingAutoPlay. Both are cleared, so a later
                // reconnect after onStop and onStart does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    pendingAutoPlay = (0 == 1);
                } else if (pendingAutoPlay) {
                    playTrack(0);

                    pendingAutoPlay = (0 == 1);
                }
            }

            // The options menu is rebuilt so the go-to-current-track item reflects the connected
            // service.
            Podcast_1626919803_6125d79f9a.this.supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Marks the binding as gone, so playTrack binds again the next time it starts a track.
            audioServiceBound = false;
        }
    };

    /**
     * On connect it selects the shared cache file and merges this podcast's own cache file into
     * it, lets the adapter use the cache service as its AdLoader, and starts a refresh of every
     * row's cache state. On disconnect the adapter's loader is removed so rows stop reaching a
     * service that is gone.
     */
    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast_1626919803_6125d79f9a_cache.dat");

            // The audio service is marked active only when it already plays this screen's list.
            if ((null != audioService)
                    &&
                    (null != playlist)
                    &&
                    playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            final PodcastListAdapter2 adapter = (PodcastListAdapter2) recyclerView.getAdapter();

            if (null != adapter) {
                adapter.setAdLoader(audioCacheService);
            }

            cacheRefreshTask = new Podcast_1626919803_6125d79f9a.CacheRefreshTask();

            if (null != cacheRefreshTask) {
                cacheRefreshTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            adLoader = null;

            final PodcastListAdapter2 adapter = (PodcastListAdapter2) recyclerView.getAdapter();

            if (null != adapter) {
                adapter.setAdLoader((AdLoader) null);
            }
        }
    };

    /**
     * Each run flips the current-time label between visible and invisible; blinkVisible holds the
     * state the next run applies, so starting from false the first run hides the label and the
     * second shows it again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (null != currentTimeView) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service's position into the seek bar and time label, then reposts itself one
     * second later while the service is playing, so it stops on its own once playback pauses or
     * stops. A position of -1 still goes to the bar, but the label reads 0:00.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (null != audioService) {

                if (null != seekBar) {
                    final int position = audioService.getPosition();

                    if (-1 != position) {
                        seekBar.setProgress(position);

                        if (null == currentTimeView) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }

                        if (null != currentTimeView) {
                            currentTimeView.setText(TimeFormatter.format(position));
                        }
                    } else {
                        seekBar.setProgress(position);

                        if (null == currentTimeView) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }

                        if (null != currentTimeView) {
                            currentTimeView.setText("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Wraps createPlayIntent in a service PendingIntent. The caller's requestId keeps it apart
     * from others, because Android treats PendingIntents with the same request code and equal
     * intents (extras are not compared) as one and would hand back the earlier one; with flags 0
     * such a match is reused as it is.
     */
    static PendingIntent createPlayPendingIntent(
            final Context context,
            final Playlist playlist,
            final int trackIndex,
            final String trackTitle,
            final int requestId
    ) {
        return PendingIntent.getService(
                context,
                requestId,
                createPlayIntent(context, playlist, trackIndex, trackTitle),
                0
        );
    }

    /**
     * Builds the PLAY request for AudioService: the track index, player type 2, the playlist id
     * when there is a list, the manager's action prefix and the title only when non-empty. It also
     * carries a PendingIntent that starts the manager's load of this podcast's saved playlist
     * file, under a fresh request code from IdGenerator.
     */
    private static Intent createPlayIntent(final Context context, final Playlist playlist, final int trackIndex, final String trackTitle) {
        final Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, context, AudioService.class);

        intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);

        if (null != playlist) {
            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra(
                "com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1626919803_6125d79f9a_PlaylistManager.getActionPrefix()
        );

        if (null != trackTitle && !trackTitle.isEmpty()) {
            intent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", trackTitle);
        }

        final Intent loadIntent = Podcast_1626919803_6125d79f9a_PlaylistManager.createLoadIntent(
                context,
                "Podcast_1626919803_6125d79f9a_playlist.json"
        );

        intent.putExtra(
                "com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0)
        );

        return intent;
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps in the current list and,
     * once known, the cache service, then restores the saved scroll row. When both the list and
     * the service exist it tries any pending auto-play: autoPlayTrack first, else track 0 if
     * pendingAutoPlay is set. Playback starts only if the service is stopped, or paused on a
     * different playlist, so a track the user paused on this list is not restarted.
     */
    private void updateAdapter() {
        if (null == recyclerView) {
            return;
        }

        if (null == recyclerView.getAdapter()) {
            // The activity serves as context, item-click listener and context-menu listener.
            // audioCacheService may still be null here; the cache connection sets it on the
            // adapter later.
            final PodcastListAdapter2 adapter = new PodcastListAdapter2(
                    Podcast_1626919803_6125d79f9a.this,
                    Podcast_1626919803_6125d79f9a.this,
                    this,
                    Podcast_1626919803_6125d79f9a.this.playlist,
                    audioCacheService,
                    R.layout.podcast_list_row_podcast_1626919803_6125d79f9a
            );

            recyclerView.setAdapter(adapter);
        } else {
            final PodcastListAdapter2 adapter = (PodcastListAdapter2) recyclerView.getAdapter();

            if (null != adapter) {
                adapter.setPlaylist(playlist);

                if (null != audioCacheService) {
                    adapter.setAdLoader(audioCacheService);
                }
            }
        }

        // Runs after the adapter has its list, so scrollToPosition has rows to reach.
        restoreScrollPosition();

        if ((null != playlist)
                &&
                (null != audioService)) {

            // Example: launched with AutoPlayTrack 3 while the service is stopped, track 3 plays;
            // launched the same way while this list is paused, nothing starts. autoPlayTrack is
            // cleared either way, so the request fires at most once.
            if (autoPlayTrack >= 0) {
                final boolean playlistIsActive = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped()
                        ||
                        (audioService.isPaused()
                                &&
                                !playlistIsActive
                        )) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // Without a pending request the method returns here, before any state changes.
                if (!pendingAutoPlay) {
                    return;
                }

                final boolean playlistIsActive = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped()
                        ||
                        (audioService.isPaused()
                                &&
                                !playlistIsActive
                        )) {
                    playTrack(0);
                }
            }

            pendingAutoPlay = (0 == 1);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;

        if (null == result) {
            if (null != playlist) {
                result = playlist.shuffleMode;
            } else if (null != audioService) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Scrolls to the row saved under listIndex in this activity's own preferences, or to row 0
     * when none is saved.
     */
    private void restoreScrollPosition() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (null != prefs) {
            final int listIndex = prefs.getInt("listIndex", 0);

            if (null != layoutManager) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row under listIndex, using 0 when no row is fully visible and
     * findFirstCompletelyVisibleItemPosition returns -1, together with the list's playback state
     * name and current index. commit writes synchronously, so the values are stored before the
     * caller goes on.
     */
    private void saveScrollPosition() {
        if (null != layoutManager) {

            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (null != prefs) {
                final SharedPreferences.Editor prefsEditor = prefs.edit();

                if (null != prefsEditor) {
                    prefsEditor.putInt("listIndex", listIndex);

                    if (null != playlist) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists, this screen has a list, and the service's list is the
     * same playlist by isSameAs; false whenever either side is missing.
     */
    private boolean isPlaylistActive() {
        return (null != audioService) && (null != playlist) && (playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Builds share text from an item: its title, then in parentheses whichever of album, artist
     * and formatted year exist, joined by commas, then a space and the URI. Example: title Ep1,
     * album Show, artist Host and no year give Ep1 (Show, Host) followed by a space and the URI.
     * An item without a title uses only its URI, and a null item an empty name; the result always
     * goes through the listening_to string.
     */
    private String getListeningToText(final AudioItem item) {
        String name = "";

        if (null != item) {
            String title = item.title;

            if ((null != title) && (title.length() > 0)) {
                final String albumName = item.album;
                final String artistName = item.artist;
                final String year = item.year;

                boolean haveYear = (null != year) && (year.length() > 0);
                boolean haveArtist = (null != artistName) && (artistName.length() > 0);
                boolean haveAlbum = (null != albumName) && (albumName.length() > 0);

                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";

                    if (haveAlbum) {
                        title += albumName;

                        if (haveArtist) {
                            title += ", " + artistName;
                        }

                        if (haveYear) {
                            // The year text is parsed by DateParser and shown as an abbreviated
                            // date for the device's locale through DateUtils.
                            final Date yearDate = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (haveArtist) {
                        title += artistName;

                        if (haveYear) {
                            final Date yearDate = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (haveYear) {
                        final Date yearDate = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this, yearDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }

                    title += ")";
                }

                name += (title.length() > 0) ? title + " " : title;
                name += item.uri;

            } else {
                name = (
                        ((null != item.uri)
                                &&
                                (
                                        item.uri.length() > 0
                                )
                        )
                                ? item.uri
                                : ""
                );
            }
        }

        return getString(R.string.listening_to, name);
    }

    /**
     * Stores the request as pending, then needs the external storage write permission before
     * setting the sound. Without it, a rationale dialog or a direct request asks for it with the
     * sound type as request code, and onRequestPermissionsResult finishes the job. With it, the
     * sound is set at once and the pending pair cleared.
     */
    private void setSoundWithPermission(final int soundType, final int position) {
        this.pendingRingtoneType = soundType;
        this.pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(
                this,
                "android.permission.WRITE_EXTERNAL_STORAGE")
                !=
                PackageManager.PERMISSION_GRANTED
                ) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")
                    ) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRingtoneType is the soundType stored above, so
                                        // the request code still selects the right case in
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(
                                                Podcast_1626919803_6125d79f9a.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRingtoneType
                                        );
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Podcast_1626919803_6125d79f9a.this.pendingRingtoneType = -1;
                                        Podcast_1626919803_6125d79f9a.this.pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Podcast_1626919803_6125d79f9a.this.pendingRingtoneType = -1;
                                Podcast_1626919803_6125d79f9a.this.pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        soundType
                );
            }
        } else {
            // We already have permission.
            switch (soundType) {
                // Menu sound types 1, 2 and 3 become setTrackAsSound types 1, 2 and 4, which
                // getSoundTypeName names ringtone, notification and alarm; passing 3 through
                // unchanged would make getSoundTypeName throw.
                case 1:
                    setTrackAsSound(position, 1);
                    break;
                case 2:
                    setTrackAsSound(position, 2);
                    break;
                case 3:
                    setTrackAsSound(position, 4);
                    break;
            }

            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load this podcast's saved playlist file with maxAge in
     * milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast for
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent intent = new Intent(
                "com.mivorio.dev805483.app912635.Podcast_1626919803_6125d79f9a.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast_1626919803_6125d79f9a_PlaylistManager.class
        );

        intent.putExtra(
                "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME",
                "Podcast_1626919803_6125d79f9a_playlist.json"
        );

        intent.putExtra(
                "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge
        );

        startService(intent);
    }

    /**
     * Opens the episode screen for the tapped row; negative positions are ignored. The list is set
     * as the manager's current playlist before the launch, and CLEAR_TOP brings back an episode
     * screen already in the task instead of stacking another. The launch itself is handed to
     * AdManager.showInterstitial with an IntentLauncher wrapping the intent.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            // ignore
            return;
        }

        final Intent intent = new Intent(this, Podcast_1626919803_6125d79f9a_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("TRACK_INDEX", position);

        Podcast_1626919803_6125d79f9a_PlaylistManager.setCurrentPlaylist(playlist);

        AdManager.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Ends the fetch state at once, then on the main thread swaps the progress dialog for the info
     * dialog: the progress dialog is removed, fillTrackInfo sets the texts, the scroll goes back
     * to the top, and infoDialogChanged is set so onPrepareDialog copies the new texts into the
     * views before showDialog shows them.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        pendingItem = null;

        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Podcast_1626919803_6125d79f9a.this.removeDialog(ID_GETTING_TRACK_INFO);

                    fillTrackInfo(item, info);

                    trackInfoScrollY = 0;
                    infoDialogChanged = (0 != 1);

                    Podcast_1626919803_6125d79f9a.this.showDialog(ID_TRACK_INFO);

                    isNotLastBad(item.uri);
                }
            });
        }
    }

    // The steps the track-info files ($TrackInfoDownloadListener, $TrackInfoLoadedListener, $TrackInfoFallbackRunnable) take around filling the fields, under the names
    // they call.

    /**
     * The fields the tag listener and the show-from-item runnable fill; applyTrackInfoFields hands them to
     * the ones the info dialog shows (the item's URL takes the description's place, a title tag
     * goes under the item's title).
     */
    String infoItemTitle, infoTitle, infoArtist, infoAlbum, infoComment, infoUrl;

    /**
     * Static entry for the listener and runnable classes, which reach the private instance method
     * through it.
     */
    static void showTrackInfo(final Podcast_1626919803_6125d79f9a activity, final AudioItem item, final TrackInfo2 info) {
        activity.showTrackInfo(item, info);
    }

    /** Clears the in-flight fetch. */
    static void endTrackInfoLookup(final Podcast_1626919803_6125d79f9a activity) {
        activity.infoTask = null;
        activity.pendingItem = null;
    }

    /**
     * Hands the filled fields to the ones the info dialog shows, and drops a dialog built for
     * earlier fields, so showDialog builds it from the new ones.
     */
    static void applyTrackInfoFields(final Podcast_1626919803_6125d79f9a activity) {
        activity.trackInfoTitle = activity.infoItemTitle;
        // A title tag follows after a blank line, as a stream's song title does.
        if ((null != activity.infoTitle) && (activity.infoTitle.length() > 0)) {
            final String NEW_LINE = System.getProperty("line.separator");
            activity.trackInfoTitle = activity.infoItemTitle + NEW_LINE + NEW_LINE + activity.infoTitle;
        }
        activity.trackInfoArtist = activity.infoArtist;
        activity.trackInfoAlbum = activity.infoAlbum;
        activity.trackInfoShoutcast = activity.infoComment;
        activity.trackInfoDescription = activity.infoUrl;
        activity.removeDialog(ID_TRACK_INFO);
    }

    /** The info dialog is shown scrolled to the top. */
    static void resetTrackInfoScroll(final Podcast_1626919803_6125d79f9a activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Sets the info dialog texts from an item and, for a stream, its server info. A non-empty song
     * title is appended after a blank line, and the status block lists online or offline, current
     * and unique listeners, peak, maximum and bitrate on separate lines. Null info, or the very
     * TrackInfo2.empty() instance, leaves only the item title. Artist, album and year are always
     * cleared, and infoUrl is emptied so the dialog labels the text below as a description rather
     * than a location.
     */
    private void fillTrackInfo(final AudioItem item, final TrackInfo2 info) {
        String shoutcast;

        if ((null != info)
                &&
                (info != TrackInfo2.empty())) {
            final String NEW_LINE = System.getProperty("line.separator");

            trackInfoTitle = (info.getSongTitle().length() > 0)
                    ? (item.title + NEW_LINE + NEW_LINE + info.getSongTitle())
                    : item.title;

            shoutcast = getString(
                    info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline
            ) + NEW_LINE
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + NEW_LINE
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + NEW_LINE
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + NEW_LINE
                    + getString(R.string.metadata_bitrate, info.bitrate);

        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        infoUrl = "";
    }

    /**
     * True only for a bound cache service and a non-empty name whose path, as the service resolves
     * it, exists on disk; any missing part gives false before the file system is touched.
     */
    private boolean cachedFileExists(final AudioCacheService audioCacheService, final String fileName) {
        return (null != audioCacheService)
                && (null != fileName)
                && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Points the given playlist at the track the audio service is playing, then hands it to the service.
    private void syncPlaylistWithService(final Playlist newPlaylist) {
        if ((null != audioService)
                &&
                (null != newPlaylist)
                ) {
            final Playlist activePlaylist = audioService.getPlaylist();

            if (null != activePlaylist) {
                Playlist.syncState();

                // isEqualTo compares with the playlist field, which both callers have already
                // pointed at newPlaylist. When they match, the index stays as it is and only the
                // playback state is copied below. Otherwise a service list that is a different
                // playlist makes the method return before setPlaylist, so a service busy elsewhere
                // keeps its list.
                if (!activePlaylist.isEqualTo((Object) playlist)) {
                    if (!activePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service list's index is used only when its item matches the service's
                    // current item; otherwise that current item is looked up in the new list,
                    // first as an item and then by URI, and -1 stands when the service has none.
                    // Example: the service list's index is -1 but it plays an item found at index
                    // 2 of the new list by URI, so the new list's current index becomes 2.
                    int trackIndex = activePlaylist.getCurrentIndex();

                    if ((trackIndex == -1)
                            ||
                            !AudioItem.areSame(activePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();

                        if (null != currentItem) {
                            trackIndex = newPlaylist.indexOf(currentItem);

                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index out of range, including -1, leaves the new list's current index
                    // untouched.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // Copied whenever the service has a list, so rows show the service's state even
                // when the index was not changed.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Fills the long-press menu for one row. Each entry's group id picks the action in
     * onContextItemSelected and its item id carries the row position; with Menu.FIRST equal to 1,
     * Menu.FIRST + 10 to + 18 are groups 11 to 19 and Menu.FIRST + 3 is group 4, share. Remote
     * items with no cached file get download, cancel and stream choices, others get play and
     * delete. Without a cache service only the header and share appear.
     */
    @Override
    public final void onPrepareContextMenu(final ContextMenu menu, final int position) {
        if ((null != playlist)
                &&
                playlist.isValidIndex(position)) {

            final AudioItem audioItem = playlist.getItem(position);

            if (null != audioItem) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (null != audioCacheService) {
                if ((null != audioItem)
                        && audioItem.isRemote()
                        && !audioItem.isLocal()
                        && !audioCacheService.hasCachedFile(audioItem.uri)) {
                    // Download and download-and-play are offered only while the item is not
                    // queued, downloading, downloaded or playing; download-and-play is also left
                    // out while the item streams.
                    if (downloadOptionsEnabled) {
                        final CacheItem.CacheState downloadState = audioCacheService.getStatus(audioItem.uri);
                        final boolean canDownload = (downloadState != CacheItem.CacheState.QUEUED)
                                && (downloadState != CacheItem.CacheState.DOWNLOADING)
                                && (downloadState != CacheItem.CacheState.DOWNLOADED)
                                && (downloadState != CacheItem.CacheState.PLAYING);

                        if (canDownload) {
                            if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(Menu.FIRST + 10, position, 0, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(Menu.FIRST + 11, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    if (audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(Menu.FIRST + 12, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    // Streaming is offered only when the item is not already streaming,
                    // downloading, downloaded or playing.
                    final CacheItem.CacheState streamState = audioCacheService.getStatus(audioItem.uri);
                    final boolean canStream = (streamState != CacheItem.CacheState.STREAMING)
                            && (streamState != CacheItem.CacheState.DOWNLOADING)
                            && (streamState != CacheItem.CacheState.DOWNLOADED)
                            && (streamState != CacheItem.CacheState.PLAYING);

                    if (canStream) {
                        menu.add(Menu.FIRST + 13, position, 0, R.string.audio_context_menu_stream);
                    }

                    final boolean playlistIsActive = (
                            (null != audioService)
                                    &&
                                    playlist.isSameAs(audioService.getPlaylist())
                    );

                    // A row counts as active only when the service plays this playlist and the row
                    // is its current track; pause, stop and rewind from the service's position
                    // apply to that row alone.
                    final boolean itemIsActive = playlistIsActive && playlist.isCurrent(position);

                    if (itemIsActive && audioService.isPlaying()) {
                        menu.add(Menu.FIRST + 15, position, 0, R.string.audio_context_menu_pause);
                    }

                    if (itemIsActive && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(Menu.FIRST + 16, position, 0, R.string.audio_context_menu_stop);

                        if ((null != audioService) && audioService.getPosition() > 0) {
                            menu.add(Menu.FIRST + 17, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // For any other row, rewind appears when the cache service holds a saved
                        // position above 0 for its URI, which group 18 resets to 0.
                        if (audioCacheService.getProgress(audioItem.uri) > 0) {
                            menu.add(Menu.FIRST + 17, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                } else {
                    final boolean playlistIsActive = (
                            (null != audioService)
                                    &&
                                    playlist.isSameAs(audioService.getPlaylist())
                    );

                    final boolean itemIsActive = playlistIsActive && playlist.isCurrent(position);
                    // This branch reads the list's own playback state, which
                    // syncPlaylistWithService copies from the service. Play is offered unless this
                    // row is playing, pause while it is playing or preparing, and stop in any
                    // state but Stopped.
                    final AudioService.PlaybackState state = playlist.playbackState;

                    if (!itemIsActive || (state != AudioService.PlaybackState.Playing)) {
                        menu.add(Menu.FIRST + 14, position, 0, R.string.audio_context_menu_play);
                    }

                    if (itemIsActive) {
                        if ((state == AudioService.PlaybackState.Playing)
                                ||
                                (state == AudioService.PlaybackState.Preparing)
                                ) {
                            menu.add(Menu.FIRST + 15, position, 0, R.string.audio_context_menu_pause);
                        }

                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(Menu.FIRST + 16, position, 0, R.string.audio_context_menu_stop);
                        }

                        if ((null != audioService) && audioService.getPosition() > 0) {
                            menu.add(Menu.FIRST + 17, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getProgress(audioItem.uri) > 0) {
                            menu.add(Menu.FIRST + 17, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                    if ((null != audioItem) && audioCacheService.hasCachedFile(audioItem.uri)) {
                        menu.add(Menu.FIRST + 18, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is added for any valid row, whether or not a cache service is bound.
            if (canShare) {
                menu.add(Menu.FIRST + 3, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1626919803_6125d79f9a_activity_title);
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
        // The class names this screen can return to come from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return (0 != 1);
    }

    /**
     * When the user comes back from the screen requestWriteSettings opened, a granted permission
     * with a pending request resumes through setSoundWithPermission, which may next ask for the
     * storage permission; a refusal drops the pending request. Every request code still reaches
     * the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        switch (requestCode) {
            // returning from the write settings screen
            case 50: {
                if (canWriteSettings()) {
                    if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                        // now we can actually update settings
                        setSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player controls. Play hands this list to the service and starts from its current
     * index, 0 without a list. Previous and next go through the service while it plays this list;
     * otherwise they only move this list's current index and redraw the rows, or toast when there
     * is no list.
     */
    @Override
    public void onClick(final View v) {
        if (null == v) {
            return;
        }

        final int id = v.getId();

        if (id == R.id.play) {
            if (null != audioService) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                // The intent uses the service's own action string and class, so it goes to the
                // same service class this screen is bound to.
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", (null != playlist) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast_1626919803_6125d79f9a");
            }
        } else if (id == R.id.pause) {
            if (null != audioService) {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (null != audioService) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlaylistActive()) {
                final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (null != playlist) {
                playlist.previous();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (null != playlist) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // With a list its own mode is toggled; without one, getShuffleMode supplies the mode
            // to toggle from.
            if (((null != playlist) ? playlist.shuffleMode : getShuffleMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a list the cycle
            // starts from OFF, so the first tap sets ONE_TRACK.
            switch ((null != playlist) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
     * Dispatches a context menu choice by group id, taking the row from the item id; an item id of
     * -1 carries no row and goes to the superclass. Group 6 starts the track info lookup, groups 1
     * to 3 set sounds, 4 shares, 11 to 19 are the entries onPrepareContextMenu adds, and any other
     * group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        int position = aItem.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(aItem);
        }

        int id = aItem.getGroupId();

        if (id == 6) {
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(position);

                if (null != audioItem) {
                    // Only the item is stored here; showDialog makes onPrepareDialog start the
                    // fetch for it.
                    pendingItem = audioItem;
                    showDialog(ID_GETTING_TRACK_INFO);
                }
            }

            return (0 != 1);
        }

        switch (id) {
            case 1: {
                // With write-settings access the storage permission step follows; without it the
                // user is first sent to the system screen, and onActivityResult resumes from
                // there.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
            }
            break;

            case 2: {
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
            }
            break;

            case 3: {
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
            }
            break;

            case 4: {
                if (canShare) {
                    Intent shareIntent = null;

                    if (null != playlist) {
                        final AudioItem audioItem = playlist.getItem(position);

                        if (null != audioItem) {
                            String listeningToText = getListeningToText(audioItem);

                            if (listeningToText.length() == 0) {
                                listeningToText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameRes));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(
                                    Intent.EXTRA_TEXT,
                                    listeningToText
                            );
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }

                    if (null != shareIntent) {
                        startActivity(shareIntent);
                    }
                }
            }
            break;

            case 11: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);

                    if ((null != audioItem)
                            &&
                            audioItem.isRemote()
                            &&
                            !audioItem.type.isLiveStream()
                            ) {
                        // Download and play, for remote items that are not live streams: a
                        // PendingIntent that plays this row is passed to the cache service along
                        // with the download; without a bound service the same request goes as a
                        // DOWNLOAD intent with AUTOPLAY set and the PendingIntent attached.
                        final int requestId = IdGenerator.nextId();

                        final PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, position, audioItem.title, requestId);

                        if (null != pendingIntent) {
                            if (null != audioCacheService) {
                                audioCacheService.downloadWithOptions(
                                        audioItem.uri,
                                        false,
                                        (0 != 1),
                                        pendingIntent
                                );
                            } else {
                                final Intent intent = new Intent(
                                        "com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );

                                intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Podcast", "Play", "Podcast_1626919803_6125d79f9a");
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                }
            }
            break;

            // Plain download with no auto-play, by direct call when the cache service is bound and
            // by a DOWNLOAD intent otherwise.
            case 12: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);

                    if ((null != audioItem)
                            &&
                            audioItem.isRemote()
                            &&
                            !audioItem.type.isLiveStream()
                            ) {
                        if (null == audioCacheService) {
                            final Intent intent = new Intent(
                                    "com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );

                            intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);

                            startService(intent);
                        } else {
                            audioCacheService.download(audioItem.uri, false);
                        }
                    }
                }
            }
            break;

            // Cancelling needs the bound service; with none the choice does nothing.
            case 13: {
                if ((null != playlist) && (null != audioCacheService)) {
                    final AudioItem audioItem = playlist.getItem(position);

                    if (null != audioItem) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;

            // Stream and play both start the row through playTrack, which resumes from the cache
            // service's saved position for it.
            case 14:
            case 15: {
                playTrack(position);
            }
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast", "Play", "Podcast_1626919803_6125d79f9a");
            break;

            // Pause acts only on the row the service is playing from this list; for any other row
            // the choice does nothing. Group 17 below does the same for stop.
            case 16: {
                final boolean isPlaylistActive = (
                        (null != audioService)
                                &&
                                (null != playlist)
                                &&
                                (playlist.isSameAs(audioService.getPlaylist()))
                );

                if (isPlaylistActive && playlist.isCurrent(position)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            case 17: {
                final boolean isPlaylistActive = (
                        (null != audioService)
                                &&
                                (null != playlist)
                                &&
                                (playlist.isSameAs(audioService.getPlaylist()))
                );

                if (isPlaylistActive && playlist.isCurrent(position)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            // Rewind: for the playing row the service seeks to 0 and the saved position is reset;
            // for other rows only the saved position is reset, when the cache service is bound.
            // Rows are redrawn only when something changed.
            case 18: {
                boolean needsUpdate = (0 == 1);

                if ((null != audioService)
                        &&
                        (null != playlist)
                        ) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);

                        if (null != audioCacheService) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }

                        needsUpdate = (0 != 1);

                    } else if (null != audioCacheService) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        needsUpdate = (0 != 1);
                    }

                    if (needsUpdate) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            // Delete removes the cached file by direct call when the cache service is bound and by
            // a DELETE intent otherwise.
            case 19: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);

                    if (null != audioItem) {
                        if (null != audioCacheService) {
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            final Intent intent = new Intent(
                                    "com.mivorio.dev805483.app912635.AudioCache.action.DELETE",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class
                            );

                            intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);

                            startService(intent);
                        }
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(aItem);
        }

        // Every handled group reports true, including those whose conditions did nothing, so the
        // superclass never sees them.
        return (0 != 1);
    }

    /**
     * Sets up the list view, restores track info and refresh state from a saved bundle, then
     * obtains the playlist. When the manager is not already loading or expanding, an expandable
     * list is loaded from the saved file and any other list is built at once from resource arrays;
     * while the manager is busy only the refresh flags and animation are set and the list arrives
     * by broadcast. Volume keys are tied to the music stream, a banner is shown and the display
     * rotation recorded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1626919803_6125d79f9a_activity_title);

        recyclerView = (RecyclerView) findViewById(
                R.id.recycler
        );

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // set when track info was on screen or being fetched
        boolean restoringTrackInfo;

        if (null != savedInstanceState) {
            // ShowingTrackInfo and a saved pending item both count as track info being restored;
            // this only lowers the playlist load's maximum age below.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            infoDialogChanged = restoringTrackInfo;
            trackInfoError = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (null != pendingItem) {
                restoringTrackInfo = (0 != 1);
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoUrl = savedInstanceState.getString("TrackInfoUrl");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (null != statusText) {
                setStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = (0 == 1);
        }

        final Intent intent = getIntent();

        // The launching intent is read only on a fresh start, so a recreated activity does not
        // auto-play again.
        if (null != intent && null == savedInstanceState) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", (0 == 1));
        }

        pendingAutoPlay = (0 == 1);

        if (!Podcast_1626919803_6125d79f9a_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Podcast_1626919803_6125d79f9a_track_types,
                    R.array.Podcast_1626919803_6125d79f9a_track_files
            );

            if (playlistExpandable) {
                this.needRefreshAction = (0 != 1);

                // The maximum age is normally one day, 86400000 ms being 24 x 60 x 60 x 1000, and
                // 0 when track info is being restored.
                loadPlaylist(
                        ((!infoDialogChanged && !restoringTrackInfo) ? 86400000L : 0L)
                );
            } else {
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The name, modes and detail class match those expandPlaylist gives the manager's
                // playlist.
                builder.name = "Podcast_1626919803_6125d79f9a/podcast_playlist_164";

                final Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Podcast_1626919803_6125d79f9a_track_files,
                        R.array.Podcast_1626919803_6125d79f9a_track_titles,
                        R.array.Podcast_1626919803_6125d79f9a_track_descriptions,
                        R.array.Podcast_1626919803_6125d79f9a_track_types
                );

                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.detailClassName = "com.mivorio.dev805483.app912635.Podcast_1626919803_6125d79f9a_Episode";

                playlist = resourceBuilder.build();

                updateAdapter();
            }
        } else {
            // A recreated activity took needRefreshAction from the bundle; a fresh start with the
            // manager busy works it out here.
            if (null == savedInstanceState) {
                this.playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Podcast_1626919803_6125d79f9a_track_types,
                        R.array.Podcast_1626919803_6125d79f9a_track_files
                );

                this.needRefreshAction = this.playlistExpandable;
            }

            // Only an expand shows the spinner; if the menu is not built yet,
            // startRefreshAnimation defers it through startProgressWhenReady.
            if (Podcast_1626919803_6125d79f9a_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout)
        );

        final Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (null != defaultDisplay) {
            this.rotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Builds the two dialogs this screen owns. The info dialog inflates its view into infoView,
     * which onPrepareDialog and onSaveInstanceState look into, and closing it by OK or cancel
     * clears infoDialogChanged. The progress dialog's cancel stops a running fetch, forgets the
     * pending item and removes the dialog, so the next showDialog builds it anew.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        ProgressDialog gettingTrackInfoDialog;
        Dialog dialog;

        switch (dialogId) {
            case ID_TRACK_INFO:
                final LayoutInflater factory = LayoutInflater.from(this);

                infoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, 
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        infoDialogChanged = (0 == 1);
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        infoDialogChanged = (0 == 1);
                                    }
                                }
                        )
                        .create();
                break;

            case ID_GETTING_TRACK_INFO:
                dialog = gettingTrackInfoDialog = new ProgressDialog(this);
                gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingTrackInfoDialog.setIndeterminate((0 != 1));
                gettingTrackInfoDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                if (null != infoTask) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingItem = null;

                                    Podcast_1626919803_6125d79f9a.this.removeDialog(ID_GETTING_TRACK_INFO);
                                }
                            }
                        }
                );
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    /**
     * Keeps share as an always-visible icon or removes it, and keeps the refresh item only when
     * needRefreshAction is set. A refresh animation asked for before the menu existed is started
     * once the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);

            if (null != shareItem) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (null != shareItem) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, (0 != 1));
    }

    /**
     * Shows the banner again in the same container when the superclass signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.showBanner(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout)
        );
    }

    /**
     * Cancels a running info fetch, interrupting it, and clears the pending item and the service
     * reference the connection set.
     */
    @Override
    public void onDestroy() {
        if (null != infoTask) {
            infoTask.cancel((0 != 1));
            infoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * handled starts true and turns false for items left to the superclass; the repeat items are
     * left to it when there is no list. Share builds its text from the service's now-playing text
     * and current URI when the service has a current track, else from this list's current item,
     * else from the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = (0 != 1);

        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = (0 == 1);
                }
                break;

            case R.id.repeat_mode_single:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = (0 == 1);
                }
                break;

            case R.id.repeat_mode_all:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = (0 == 1);
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = (0 == 1);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = (0 == 1);
                break;

            case R.id.preferences: {
                final Intent intent = new Intent(this, PodcastPreferences.class);

                startActivity(intent);
            }
            break;

            case R.id.stop:
                if (null != audioService) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.share:
                String listeningToText = "";

                if ((null != audioService) && audioService.hasCurrentTrack()) {
                    final String audioServiceStatus = audioService.getNowPlayingText();

                    // Now-playing text equal to the no_track string counts as nothing, so only the
                    // URI is shared.
                    if (
                            (null != audioServiceStatus)
                                    &&
                                    (audioServiceStatus.length() > 0)
                                    &&
                                    !audioServiceStatus.equals(getString(R.string.no_track))
                            ) {
                        listeningToText = getString(R.string.listening_to, audioServiceStatus);
                    }

                    final AudioItem audioItem = audioService.getCurrentItem();

                    if (null != audioItem) {
                        if (listeningToText.length() > 0) {
                            listeningToText += " ";
                        }

                        listeningToText += audioItem.uri;
                    }
                } else if (null != playlist
                        && playlist.getCurrentIndex() != -1
                        ) {
                    listeningToText = getListeningToText(playlist.getCurrentItem());
                }

                if (listeningToText.length() == 0) {
                    listeningToText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameRes));
                }

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(
                        Intent.EXTRA_TEXT,
                        listeningToText
                );

                startActivity(intent);
                break;

            // Opens the episode screen for the current track only when the service plays this list
            // and the list has a current index, the same test onPrepareOptionsMenu uses to show
            // the item; otherwise a toast says there is none.
            case (R.id.goto_current_track): {
                boolean found = (0 == 1);

                if ((null != playlist) && (null != audioService)) {
                    final boolean activeRelevant = playlist.isSameAs(audioService.getPlaylist());
                    final int currentTrackIndex = playlist.getCurrentIndex();

                    if (activeRelevant && (currentTrackIndex != -1)) {

                        final Intent trackIntent = new Intent(this, Podcast_1626919803_6125d79f9a_Episode.class);
                        trackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        trackIntent.putExtra("TRACK_INDEX", currentTrackIndex);

                        Podcast_1626919803_6125d79f9a_PlaylistManager.setCurrentPlaylist(playlist);

                        startActivity(trackIntent);

                        found = (0 != 1);
                    }
                }

                if (!found) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            }
            break;

            case R.id.refresh:
                // The scroll row is saved before refreshing, so updateAdapter can restore it when
                // the expanded list arrives.
                saveScrollPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast_1626919803_6125d79f9a");
                break;

            default:
                handled = (0 == 1);
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return (0 != 1);
    }

    /**
     * Sets the mode on the service and this list, stores its name under REPEAT_MODE in the
     * preferences file named after SoundBoardActivity, and toasts successMessage only when it is
     * non-empty; the options menu passes null and changes the mode silently.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String successMessage) {
        if (null != audioService) {
            audioService.setRepeatMode(repeatMode);
        }

        if (null != playlist) {
            playlist.repeatMode = repeatMode;
        }

        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev805483.app912635.SoundBoardActivity", MODE_PRIVATE);

        if (null != prefs) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (null != editor) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((null != successMessage)
                &&
                (successMessage.length() > 0)
                ) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (null != toast) {
                toast.setText(successMessage);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to this list and to the service's list; turning shuffle on makes a new play
     * order. A null or empty successMessage changes the mode without a toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String successMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        final Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        // The service's list is changed separately only when it is a different object, so a shared
        // instance is not shuffled twice.
        if (servicePlaylist != null && servicePlaylist != playlist) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                servicePlaylist.shuffle();
            }
        }
        if (successMessage != null && successMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(successMessage);
                toast.show();
            }
        }
    }

    /**
     * Stores the text for instance state and shows it in the track title view, looking the view up
     * again whenever onStop or playTrack has dropped the reference.
     */
    private void setStatusText(final String text) {
        statusText = text;

        if (null == titleView) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (null != titleView) {
            titleView.setText(text);
        }
    }

    /**
     * Saving here keeps the list row and playback index whenever the screen leaves the foreground,
     * and instanceRetained is reset until onRetainCustomNonConfigurationInstance sets it again.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();

        instanceRetained = (0 == 1);
    }

    /**
     * Fills the info dialog from the trackInfo fields when they changed, and for the progress
     * dialog starts the lookup that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case ID_TRACK_INFO:
                // Each of the artist, album, year, status and description sections shows its
                // heading, divider and text only when its value is non-empty, and hides all three
                // with GONE otherwise so no empty space is left.
                if (infoDialogChanged && (null != infoView)) {
                    final TextView titleText = (TextView) infoView.findViewById(R.id.title_text);

                    if (null != titleText) {
                        titleText.setText(((null != trackInfoTitle) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    final View artistHeading = infoView.findViewById(R.id.artist_heading);
                    final View artistLine = infoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);

                    if ((null != trackInfoArtist) && (trackInfoArtist.length() > 0)) {
                        if (null != artistHeading) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (null != artistLine) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (null != artistText) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != artistHeading) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (null != artistLine) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (null != artistText) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeading = infoView.findViewById(R.id.album_heading);
                    final View albumLine = infoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView) infoView.findViewById(R.id.album_text);

                    if ((null != trackInfoAlbum) && (trackInfoAlbum.length() > 0)) {
                        if (null != albumHeading) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (null != albumLine) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (null != albumText) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != albumHeading) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (null != albumLine) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (null != albumText) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeading = infoView.findViewById(R.id.year_heading);
                    final View yearLine = infoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView) infoView.findViewById(R.id.year_text);

                    if ((null != trackInfoYear) && (trackInfoYear.length() > 0)) {
                        if (null != yearHeading) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (null != yearLine) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (null != yearText) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != yearHeading) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (null != yearLine) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (null != yearText) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);

                    if ((null != trackInfoShoutcast) && (trackInfoShoutcast.length() > 0)) {
                        if (null != shoutcastHeading) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (null != shoutcastLine) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (null != shoutcastText) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != shoutcastHeading) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (null != shoutcastLine) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (null != shoutcastText) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading = infoView.findViewById(R.id.description_heading);
                    // The callback files put the track's URL on this line, a stream its description.
                    ((TextView) descriptionHeading).setText(((null != infoUrl) && (infoUrl.length() > 0)) ? R.string.track_info_location : R.string.track_info_description);
                    final View descriptionLine = infoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);

                    if ((null != trackInfoDescription) && (trackInfoDescription.length() > 0)) {
                        if (null != descriptionHeading) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (null != descriptionLine) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (null != descriptionText) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);

                            if (null != scrollView) {
                                // Posted so the saved offset is applied after the view has laid
                                // out the new text.
                                scrollView.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        }
                                );
                            }
                        }
                    } else {
                        if (null != descriptionHeading) {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (null != descriptionLine) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (null != descriptionText) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case ID_GETTING_TRACK_INFO:
                if (null != pendingItem) {
                    final AudioItem item = pendingItem;

                    // Live streams get a StreamInfoTask for their URL unless it equals the stored
                    // trackInfoError, in which case the item is shown at once with empty info.
                    if (item.type.isLiveStream()) {
                        if (isNotLastBad(item.uri)) {
                            pendingItem = item;

                            final StreamInfoTask.DownloadListener2 streamInfoHandler = new Podcast_1626919803_6125d79f9a$TrackInfoDownloadListener(this, item);

                            final StreamInfoTask task = new StreamInfoTask(streamInfoHandler);

                            infoTask = task;

                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = item;

                        // Asset and remote items share one listener, which shows the item with
                        // the tags that came back.
                        final TrackInfoListener assetInfoHandler = new Podcast_1626919803_6125d79f9a$TrackInfoLoadedListener(this, item);

                        // Assets are opened through the AssetManager under playlist.folder when
                        // one is set: folder audio and URI ep1.mp3 give audio/ep1.mp3. openFd
                        // throws IOException for a missing or compressed asset, and then the fetch
                        // state is cleared and the fallback runnable posted instead.
                        if (item.isAsset()) {
                            final AssetInfoTask task = new AssetInfoTask(assetInfoHandler);

                            infoTask = task;

                            try {
                                final String itemPath = item.uri;
                                final String folder = playlist.folder;
                                String assetPath = itemPath;

                                if ((null != folder) && (!"".equals(folder))) {
                                    assetPath = (folder + "/" + itemPath);
                                }

                                final AssetFileDescriptor fd = getAssets().openFd(assetPath);

                                task.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;

                                if (null != handler) {
                                    handler.post(new Podcast_1626919803_6125d79f9a$TrackInfoFallbackRunnable(this, item));
                                }
                            }
                        } else {
                            // Any other item is fetched from its URI by RemoteInfoTask, with the
                            // same listener.
                            final RemoteInfoTask task = new RemoteInfoTask(assetInfoHandler);

                            infoTask = task;

                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // When the progress dialog is prepared with no pending item, the error
                    // runnable is posted instead of a fetch.
                    if (null != handler) {
                        handler.post(new Podcast_1626919803_6125d79f9a$TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * The go-to-current-track item is visible only when the service plays this list and the list
     * has a current index, the same test the item's handler makes.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        if (null != gotoCurrentTrackItem) {
            boolean enabled = (0 == 1);

            if ((null != playlist) && (null != audioService)) {
                final boolean activeRelevant = playlist.isSameAs(audioService.getPlaylist());
                final int currentTrackIndex = playlist.getCurrentIndex();

                if (activeRelevant && (currentTrackIndex != -1)) {
                    enabled = (0 != 1);
                }
            }

            gotoCurrentTrackItem.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types used as codes by setSoundWithPermission; a
     * granted result sets the sound for the pending track as types 1, 2 and 4. The pending pair is
     * cleared after every result, granted, refused or passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults
    ) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0)
                        &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        ) {
                    setTrackAsSound(pendingTrackIndex, 1);
                }
            }
            break;

            case 2: {
                if ((grantResults.length > 0)
                        &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        ) {
                    setTrackAsSound(pendingTrackIndex, 2);
                }
            }
            break;

            case 3: {
                if ((grantResults.length > 0)
                        &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        ) {
                    setTrackAsSound(pendingTrackIndex, 4);
                }
            }
            break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For an expandable list coming back to the foreground, the ad session is reset and the list
     * refreshed by the manager's last status: EXPANDED triggers a new expand and SAVED a load with
     * the one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resetSession();

            final PlaylistStatus status = Podcast_1626919803_6125d79f9a_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(
                        86400000L
                );
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * instanceRetained is set here and cleared again by onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        instanceRetained = (0 != 1);

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves every key onCreate reads back. The info dialog's scroll offset is read from its view
     * only while the dialog is showing; otherwise no TrackInfoScrollY entry is written and
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (null != pendingItem) {
            outState.putParcelable(
                    "GettingTrackInfo",
                    pendingItem
            );
        }

        outState.putString(
                "LastBad7Html",
                trackInfoError
        );

        outState.putBoolean(
                "ShowingTrackInfo",
                infoDialogChanged
        );

        if (infoDialogChanged && (null != infoView)) {
            final View scrollView = infoView.findViewById(R.id.scrollview);

            if (null != scrollView) {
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
        outState.putString("TrackInfoUrl", infoUrl);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the four local receivers. The requested flags keep
     * repeated onStart calls from binding twice before a connection arrives, and a still-bound
     * cache service has its cache files selected and merged again. Each receiver is created only
     * when its field is null, pairing with onStop, which unregisters it and sets the field back to
     * null.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!audioServiceBound && !audioServiceBindRequested) {
            audioServiceBindRequested = (0 != 1);

            final Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);

            bindService(
                    intent,
                    audioServiceConnection,
                    Context.BIND_AUTO_CREATE
            );
        }

        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = (0 != 1);

            final Intent intent = new Intent(
                    "com.mivorio.dev805483.app912635.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class
            );

            // startService comes before bindService, so the cache service is a started one that
            // keeps running after onStop unbinds it.
            this.startService(intent);

            bindService(
                    intent,
                    cacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT
            );
        } else if (cacheServiceBound) {
            if (null != audioCacheService) {
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast_1626919803_6125d79f9a_cache.dat");
            }
        }

        if (null == audioCacheReceiver) {
            final IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED");

            cacheFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();

            if (null != audioCacheReceiver) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, cacheFilter);
            }
        }

        if (null == audioServiceReceiver) {
            final IntentFilter audioFilter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");

            audioFilter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (null != audioServiceReceiver) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (null == setRingtoneReceiver) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");

            ringtoneFilter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (null != setRingtoneReceiver) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (null == playlistManagerReceiver) {
            final IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev805483.app912635.Podcast_1626919803_6125d79f9a.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistFilter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919803_6125d79f9a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919803_6125d79f9a.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919803_6125d79f9a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919803_6125d79f9a.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (null != playlistManagerReceiver) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is already saving or expanding,
     * cancels the cache refresh, unbinds both services, unregisters the receivers, drops cached
     * views and stops the refresh animation.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast_1626919803_6125d79f9a_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (null != cacheRefreshTask) {
            cacheRefreshTask.cancel((0 != 1));
            cacheRefreshTask = null;
        }

        if (audioServiceBound) {
            unbindService(audioServiceConnection);

            audioServiceBound = false;
            audioServiceBindRequested = (0 == 1);
        }

        final PodcastListAdapter2 adapter = (PodcastListAdapter2) recyclerView.getAdapter();

        if (null != adapter) {
            adapter.setAdLoader((AdLoader) null);
        }

        // Saved before the cache binding is released, while audioCacheService still points at the
        // service.
        AudioCacheService.saveCache(this, audioCacheService);

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);

            cacheServiceBound = false;
            cacheBindRequested = (0 == 1);

            audioCacheService = null;
        }

        if (null != audioCacheReceiver) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);

            audioCacheReceiver = null;
        }

        if (null != audioServiceReceiver) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);

            audioServiceReceiver = null;
        }

        if (null != setRingtoneReceiver) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);

            setRingtoneReceiver = null;
        }

        if (null != playlistManagerReceiver) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);

            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * -1 means no title colour was found, so the last good swatch is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColour, int bodyColour) {
        if (-1 != titleColour) {
            toolbarSwatch = titleColour;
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
     * Makes index current in this list, then starts it on the service through a PLAY intent, with
     * SEEK_TO set to the cache service's saved position for the item when that is 0 or more.
     * Nothing is sent unless the adapter has an item at index and the service is known.
     */
    private void playTrack(int index) {
        if (null != playlist) {
            playlist.setCurrentIndex(index);
        }

        final PodcastListAdapter2 adapter = (PodcastListAdapter2) recyclerView.getAdapter();

        AudioItem audioItem = null;

        if (null != adapter) {
            audioItem = adapter.getItem(index);
        }

        if ((null != audioItem) && (null != audioService)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);

            if (null != audioCacheService) {
                final int position = audioCacheService.getProgress(audioItem.uri);

                if (position >= 0) {
                    playIntent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", position);
                }
            }

            startService(playIntent);

            titleView = null;

            // titleView was dropped above so the next setStatusText looks it up again; a lost
            // binding is requested again with the play intent.
            if (!audioServiceBound) {
                audioServiceBindRequested = (0 != 1);

                this.bindService(
                        playIntent,
                        audioServiceConnection,
                        Context.BIND_AUTO_CREATE
                );
            }
        }
    }

    /**
     * False for a null URL or one equal to trackInfoError; true otherwise, including while
     * trackInfoError is null.
     */
    private boolean isNotLastBad(final String url) {
        return (null != url) && !url.equals(trackInfoError);
    }

    /**
     * Shows a message with OK and Cancel sharing one listener, which tells them apart by
     * whichButton, plus a separate listener for a cancel by back key or outside touch.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Keeps the request pending and asks the user to open the system write-settings screen for
     * this package; its result returns to onActivityResult with request code 50. Declining or
     * cancelling clears the pending pair.
     */
    private void requestWriteSettings(final int soundType, final int position) {
        this.pendingRingtoneType = soundType;
        this.pendingTrackIndex = position;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));

                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Podcast_1626919803_6125d79f9a.this.pendingRingtoneType = -1;
                                Podcast_1626919803_6125d79f9a.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Podcast_1626919803_6125d79f9a.this.pendingRingtoneType = -1;
                        Podcast_1626919803_6125d79f9a.this.pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Hands one list item to SetRingtoneService as ringtone, notification or alarm sound, after
     * three checks that each end in a toast: external storage must be mounted, the item must not
     * be a live stream, and a ringtone needs telephony. An invalid index or a missing list also
     * ends in an error toast.
     */
    private void setTrackAsSound(int position, final int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)
                    ),
                    Toast.LENGTH_LONG
            ).show();

            return;
        }

        if (null != playlist) {
            final AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

            if (null != audioItem) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG
                    ).show();
                } else if (!hasTelephony()
                        &&
                        (type == 1)
                        ) {
                    Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG
                    ).show();

                } else {
                    final Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Before Android M there is no write-settings permission to hold, so the answer is true; from
     * M on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = (0 == 1);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            result = (0 != 1);
        } else {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, a device
     * without a phone radio, gives false.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return (null == telephonyManager)
                ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * True only for the MEDIA_MOUNTED state; read-only, removed and other states count as not
     * mounted.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Names types 1, 2 and 4 as ringtone, notification and alarm; any other value, such as the
     * menu's alarm code 3 before it is mapped to 4, throws IllegalArgumentException.
     */
    private String getSoundTypeName(final int type) {
        int nameResId = 0;

        switch (type) {
            case 4:
                nameResId = R.string.alarm_sound;
                break;
            case 2:
                nameResId = R.string.notification_sound;
                break;
            case 1:
                nameResId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(nameResId);
    }

    /**
     * Returns podcast_event.
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Expands the refresh action view when the menu item exists; if not, startProgressWhenReady is
     * set so onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        boolean handled = (0 == 1);

        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            handled = (0 != 1);
        }

        startProgressWhenReady = !handled;
    }

    /**
     * Collapses the refresh action when it exists and always clears the deferred start, so a later
     * menu build does not spin again.
     */
    private void stopRefreshAnimation() {
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = (0 == 1);
    }

    /**
     * Publishes a playlist built from only this podcast's name, modes and detail class as the
     * manager's current playlist, then sends EXPAND with the resource array ids for files, titles,
     * descriptions and types, the playlist file name and a request to save afterwards. The result
     * comes back as PLAYLIST_EXPANDED or as an ERROR with ERROR_EXPANDING, and either stops the
     * animation started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(
                "com.mivorio.dev805483.app912635.Podcast_1626919803_6125d79f9a.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast_1626919803_6125d79f9a_PlaylistManager.class
        );

        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Podcast_1626919803_6125d79f9a.this);
        builder.name = "Podcast_1626919803_6125d79f9a/podcast_playlist_164";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailClassName = "com.mivorio.dev805483.app912635.Podcast_1626919803_6125d79f9a_Episode";

        Podcast_1626919803_6125d79f9a_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1626919803_6125d79f9a_track_files);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1626919803_6125d79f9a_track_titles);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1626919803_6125d79f9a_track_descriptions);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1626919803_6125d79f9a_track_types);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Podcast_1626919803_6125d79f9a_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", (0 != 1));

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Sets this list as the manager's current playlist before sending SAVE, since the intent
     * itself carries only the file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent(
                "com.mivorio.dev805483.app912635.Podcast_1626919803_6125d79f9a.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast_1626919803_6125d79f9a_PlaylistManager.class
        );

        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Podcast_1626919803_6125d79f9a_playlist.json");

        Podcast_1626919803_6125d79f9a_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Walks every list item off the main thread to bring the cache service's records in line with
     * the disk and with the playing track, then redraws the rows on the main thread when anything
     * changed. The walk stops early once the task is cancelled, which onStop does.
     */
    final class CacheRefreshTask
            extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(final Void... params) {
            boolean needsNotifyDataSetChanged = (0 == 1);
            final AudioCacheService audioCacheService = Podcast_1626919803_6125d79f9a.this.audioCacheService;

            if ((null != playlist)
                    &&
                    (null != audioCacheService)
                    ) {

                // Both network checks are read once per run and hold for every item.
                final boolean canCache = NetworkState.isCachingAllowed();
                final boolean canDownload = NetworkState.isDownloadingAllowed();

                // With the service known, each item's record is also compared with the service's
                // current item, or with AudioItem.empty() when the service plays another list.
                if (null != audioService) {
                    final boolean playlistIsActive = playlist.isSameAs(audioService.getPlaylist());
                    final AudioItem nowPlayingItem = playlistIsActive ? audioService.getCurrentItem() : AudioItem.empty();
                    final int playlistLength = playlist.size();

                    for (int itemIndex = 0; itemIndex < playlistLength && !isCancelled(); ++itemIndex) {
                        final AudioItem audioItem = playlist.getItem(itemIndex);

                        if (null != audioItem) {
                            final String uri = audioItem.uri;
                            final boolean isActive = audioItem.isSameAs(nowPlayingItem);

                            // A retained entry loses retention when caching is not allowed or its
                            // file is gone; a downloaded entry not yet retained becomes retained
                            // when its file exists and caching is allowed, and falls back to NONE
                            // otherwise. Example: a DOWNLOADED entry whose file was removed goes
                            // to NONE and its row is redrawn.
                            if (audioCacheService.isInCache(uri)) {
                                final CacheItem cacheItem = audioCacheService.getCacheItem(uri);

                                if (cacheItem.retained) {
                                    if (!(canCache && cachedFileExists(audioCacheService, cacheItem.path))) {
                                        audioCacheService.setRetained(uri, (0 == 1));
                                        needsNotifyDataSetChanged = (0 != 1);
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (canCache && cachedFileExists(audioCacheService, cacheItem.path)) {
                                        audioCacheService.setRetained(uri, (0 != 1));
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    needsNotifyDataSetChanged = (0 != 1);
                                }

                                final CacheItem.CacheState cacheItemStatus = cacheItem.status;

                                // A queued remote item that is not a live stream starts
                                // downloading when downloading is allowed; a PLAYING or STREAMING
                                // mark on an item that is not the one playing from this list
                                // becomes STOPPED.
                                if (canDownload && (cacheItemStatus == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.download(audioItem.uri, (0 == 1));
                                    }
                                } else if (((cacheItemStatus == CacheItem.CacheState.PLAYING)
                                        ||
                                        (cacheItemStatus == CacheItem.CacheState.STREAMING))
                                        &&
                                        (!playlistIsActive || !isActive)
                                        ) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    needsNotifyDataSetChanged = (0 != 1);
                                }
                            }

                            // The playing item is then marked STREAMING, PLAYING or PAUSED from
                            // the service's live state; a stopped service leaves its mark as it
                            // is.
                            if (playlistIsActive && isActive) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    needsNotifyDataSetChanged = (0 != 1);

                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    needsNotifyDataSetChanged = (0 != 1);
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the retention and downloaded checks run; items
                    // needing no change are skipped by continue, so only changed items set the
                    // redraw flag.
                    final int playlistLength = playlist.size();

                    for (int itemIndex = 0; itemIndex < playlistLength && !isCancelled(); ++itemIndex) {
                        final AudioItem audioItem = playlist.getItem(itemIndex);

                        if (null != audioItem) {
                            final String uri = audioItem.uri;

                            if (audioCacheService.isInCache(uri)) {
                                final CacheItem cacheItem = audioCacheService.getCacheItem(uri);

                                if (cacheItem.retained) {
                                    if (canCache && cachedFileExists(audioCacheService, cacheItem.path)) {
                                        continue;
                                    }

                                    audioCacheService.setRetained(uri, (0 == 1));
                                } else {
                                    if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (canCache && cachedFileExists(audioCacheService, cacheItem.path)) {
                                        audioCacheService.setRetained(uri, (0 != 1));
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                needsNotifyDataSetChanged = (0 != 1);
                            }
                        }
                    }
                }
            }

            return needsNotifyDataSetChanged;
        }

        @Override
        protected void onCancelled() {
            // ignore...
        }

        /**
         * Runs on the main thread; a cancelled task or a run that changed nothing leaves the rows
         * alone.
         */
        @Override
        protected void onPostExecute(final Boolean needsUpdate) {
            if (!isCancelled()
                    &&
                    needsUpdate
                    &&
                    (null != recyclerView)
                    ) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
