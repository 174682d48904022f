/*
 * Shows a podcast's episodes in a RecyclerView and controls their playback through a bound
 * AudioService and their downloads through a bound AudioCacheService. The episode list comes from
 * one of two places. A list that cannot be expanded is built directly from resource arrays. An
 * expandable list goes through the playlist manager service (LOAD, EXPAND, SAVE), whose replies
 * arrive as local broadcasts and swap in the list held in the manager's static current-playlist
 * slot. onStart binds both services and registers four receivers, and onStop saves state, cancels
 * the cache sync, unbinds and unregisters, so the receivers act only while the activity is
 * started. CacheSyncTask reconciles each row's cache entry with the files on disk and with the
 * player's state. Context-menu group ids link populateContextMenu to onContextItemSelected.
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
import android.content.pm.PackageManager;

public class Podcast_1626918963_fdada2ce67 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdLoadListener, PlaylistAdapter2.AdStateListener {
    /**
     * Gates the "download" and "download and play" context entries. It is static and not final, so
     * every instance of this activity shares one value.
     */
    private static boolean DOWNLOAD_OPTIONS_ENABLED = true;
    /**
     * Shared by all instances; isParentReachable asks it about this activity with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Applies the playlist manager's replies. The manager publishes its result through the static
     * getCurrentPlaylist slot rather than in the intent, so each branch reads that slot back.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.Podcast_1626918963_fdada2ce67.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced. Afterwards the id comparison would
                // run against the new object rather than the list shown until now. It is true when
                // the bound service holds no list, or holds one with the same id as the old list.
                boolean hadAudioService = Podcast_1626918963_fdada2ce67.this.audioService != null && (Podcast_1626918963_fdada2ce67.this.audioService.getPlaylist() == null || Podcast_1626918963_fdada2ce67.this.audioService.getPlaylist().hasSameId(Podcast_1626918963_fdada2ce67.this.playlist));
                // Loaded lists always start with repeat off and take the shuffle mode from
                // getShuffleMode, whatever the stored file held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast_1626918963_fdada2ce67.this.getShuffleMode();
                // A null slot means there is nothing to apply, so neither the view nor the service
                // is touched.
                Playlist newPlaylist = Podcast_1626918963_fdada2ce67_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Podcast_1626918963_fdada2ce67.this.playlist = newPlaylist;
                    Podcast_1626918963_fdada2ce67.this.playlist.repeatMode = repeatMode;
                    Podcast_1626918963_fdada2ce67.this.playlist.shuffleMode = shuffleMode;
                    // Runs before setUpRecyclerView, so the current index is carried over from the
                    // service's copy onto the new list before the rows are bound.
                    Podcast_1626918963_fdada2ce67.this.syncServicePlaylist(Podcast_1626918963_fdada2ce67.this.playlist);
                    Podcast_1626918963_fdada2ce67.this.setUpRecyclerView();
                    // Only the LOADED branch saves here. The EXPANDED branch skips this because
                    // expandPlaylist already asks the manager to save after expanding.
                    Podcast_1626918963_fdada2ce67.this.savePlaylist();
                    if (hadAudioService) {
                        Podcast_1626918963_fdada2ce67.this.audioService.setPlaylist(Podcast_1626918963_fdada2ce67.this.playlist);
                        Podcast_1626918963_fdada2ce67.this.audioService.playerType = 2;
                    }
                    // Rebuilding the menu re-evaluates goto_current_track against the new list.
                    Podcast_1626918963_fdada2ce67.this.supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev805483.app912635.Podcast_1626918963_fdada2ce67.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that no saved list was loaded, the list is rebuilt from
                // the resource arrays. expandPlaylist also starts the refresh animation, which the
                // EXPANDED or ERROR reply later stops.
                Podcast_1626918963_fdada2ce67.this.expandPlaylist();
            } else if ("com.mivorio.dev805483.app912635.Podcast_1626918963_fdada2ce67.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean hadAudioService = Podcast_1626918963_fdada2ce67.this.audioService != null && (Podcast_1626918963_fdada2ce67.this.audioService.getPlaylist() == null || Podcast_1626918963_fdada2ce67.this.audioService.getPlaylist().hasSameId(Podcast_1626918963_fdada2ce67.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast_1626918963_fdada2ce67.this.getShuffleMode();
                Playlist newPlaylist = Podcast_1626918963_fdada2ce67_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Podcast_1626918963_fdada2ce67.this.playlist = newPlaylist;
                    Podcast_1626918963_fdada2ce67.this.playlist.repeatMode = repeatMode;
                    Podcast_1626918963_fdada2ce67.this.playlist.shuffleMode = shuffleMode;
                    Podcast_1626918963_fdada2ce67.this.syncServicePlaylist(Podcast_1626918963_fdada2ce67.this.playlist);
                    Podcast_1626918963_fdada2ce67.this.setUpRecyclerView();
                    if (hadAudioService) {
                        Podcast_1626918963_fdada2ce67.this.audioService.setPlaylist(Podcast_1626918963_fdada2ce67.this.playlist);
                        Podcast_1626918963_fdada2ce67.this.audioService.playerType = 2;
                    }
                    Podcast_1626918963_fdada2ce67.this.supportInvalidateOptionsMenu();
                }
                // Stops the animation even when the slot was null, so a refresh with no result
                // does not leave the indicator spinning.
                Podcast_1626918963_fdada2ce67.this.stopRefreshAnimation();
            } else if (!"com.mivorio.dev805483.app912635.Podcast_1626918963_fdada2ce67.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev805483.app912635.Podcast_1626918963_fdada2ce67.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum.valueOf throws IllegalArgumentException for a name that matches no
                    // PlaylistStatus constant. Of the valid statuses, only ERROR_EXPANDING has an
                    // effect here: it ends the refresh animation.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Podcast_1626918963_fdada2ce67.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Keeps the rows in step with the cache service. It is registered in onStart for the seven
     * cache actions listed there.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any cache status change redraws every row, because the adapter reads download state
            // from the cache service when binding.
            if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast_1626918963_fdada2ce67.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (key != null && key.length() > 0 && Podcast_1626918963_fdada2ce67.this.playlist != null) {
                    Podcast_1626918963_fdada2ce67.this.playlist.indexOf(key);
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                // The toast appears only for a deleted URI that belongs to this list; indexOf
                // returns -1 for URIs that are not in it.
                if (key != null && key.length() > 0 && Podcast_1626918963_fdada2ce67.this.playlist != null && Podcast_1626918963_fdada2ce67.this.playlist.indexOf(key) != -1) {
                    Toast.makeText(Podcast_1626918963_fdada2ce67.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
                // Reacts only to the two cache files this activity loads (shared, then its own).
                // Loads of other activities' cache files are ignored.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1626918963_fdada2ce67_cache.dat"))) {
                    // Reconciliation is worthwhile only once the entries are in memory, so each
                    // LOADED reply starts a fresh run.
                    Podcast_1626918963_fdada2ce67.this.cacheSyncTask = new CacheSyncTask();
                    if (Podcast_1626918963_fdada2ce67.this.cacheSyncTask != null) {
                        Podcast_1626918963_fdada2ce67.this.cacheSyncTask.execute(new Void[0]);
                    }
                    RecyclerView.Adapter adapter = Podcast_1626918963_fdada2ce67.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (!"com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED".equals(action) && "com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast_1626918963_fdada2ce67.this, message, Toast.LENGTH_LONG).show();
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
     * Every action is ignored unless the bound service holds a list with this list's id, so
     * progress and errors from other lists never reach this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Podcast_1626918963_fdada2ce67.this.isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                    // A state change can move the playing, paused or stopped marker between rows,
                    // so all rows are redrawn.
                    RecyclerView.Adapter adapter = Podcast_1626918963_fdada2ce67.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Podcast_1626918963_fdada2ce67.this.progressBar != null) {
                        // The extra defaults to 0 when missing. The same value drives both the
                        // seek bar and the text, so they always agree.
                        int seek = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                        Podcast_1626918963_fdada2ce67.this.progressBar.setProgress(seek);
                        // The time view is looked up lazily and cached in a field. Later
                        // broadcasts and progressUpdater then reuse it.
                        if (Podcast_1626918963_fdada2ce67.this.timeCurrentView == null) {
                            Podcast_1626918963_fdada2ce67.this.timeCurrentView = (TextView) Podcast_1626918963_fdada2ce67.this.findViewById(R.id.time_current);
                        }
                        if (Podcast_1626918963_fdada2ce67.this.timeCurrentView != null) {
                            Podcast_1626918963_fdada2ce67.this.timeCurrentView.setText(TimeFormatter.format(seek));
                        }
                    }
                } else if (!"com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) && !"com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Podcast_1626918963_fdada2ce67.this.showStatusText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Reconciles each row's cache entry with disk and player state. doInBackground runs on a
     * worker thread and reads activity fields directly. onPostExecute runs on the UI thread and
     * redraws only when some entry changed. onStop cancels the task, and the loops check
     * isCancelled between rows.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        public CacheSyncTask() {
        }

        @Override
        protected final Boolean doInBackground(Object... params) {
            Playlist currentPlaylist = Podcast_1626918963_fdada2ce67.this.playlist;
            AudioCacheService cache = Podcast_1626918963_fdada2ce67.this.cacheService;
            boolean dataSetChanged = false;
            if (currentPlaylist != null && cache != null) {
                // Read once per run. Queued items start downloading only while this holds.
                boolean onWifi = NetworkState.isOnWifi();
                if (Podcast_1626918963_fdada2ce67.this.audioService != null) {
                    // The playback-state rules below apply only to the list the service is
                    // actually playing.
                    boolean playingCurrentPlaylist = Podcast_1626918963_fdada2ce67.this.playlist.hasSameId(Podcast_1626918963_fdada2ce67.this.audioService.getPlaylist());
                    // For another list the comparison target is AudioItem.empty() rather than the
                    // service's item, so rows of this list are not taken for the service's current
                    // item.
                    AudioItem currentItem = playingCurrentPlaylist ? Podcast_1626918963_fdada2ce67.this.audioService.getCurrentItem() : AudioItem.empty();
                    int size = Podcast_1626918963_fdada2ce67.this.playlist.size();
                    dataSetChanged = false;
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = Podcast_1626918963_fdada2ce67.this.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (cache.contains(uri)) {
                                CacheItem cacheItem = cache.getCacheItem(uri);
                                // A row flagged as downloaded keeps that flag only while its file
                                // exists. Otherwise the flag is cleared and the row is marked
                                // changed.
                                if (cacheItem.downloaded) {
                                    if (!Podcast_1626918963_fdada2ce67.this.isCachedFileAvailable(cache, cacheItem.filename)) {
                                        cache.setDownloaded(uri, false);
                                        dataSetChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (Podcast_1626918963_fdada2ce67.this.isCachedFileAvailable(cache, cacheItem.filename)) {
                                        cache.setDownloaded(uri, true);
                                    } else {
                                        cache.setCacheState(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataSetChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued remote, non-live items start a plain download when the
                                // run sees Wi-Fi. Off Wi-Fi they stay queued for a later run.
                                if (onWifi && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cache.download(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingCurrentPlaylist || !isCurrentItem)) {
                                    cache.setCacheState(uri, CacheItem.CacheState.STOPPED);
                                    dataSetChanged = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing,
                            // PAUSED while paused. In any other player state it keeps its entry as
                            // is.
                            if (playingCurrentPlaylist && isCurrentItem) {
                                if (Podcast_1626918963_fdada2ce67.this.audioService.isPlaying()) {
                                    cache.setCacheState(uri, Podcast_1626918963_fdada2ce67.this.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    dataSetChanged = true;
                                } else if (Podcast_1626918963_fdada2ce67.this.audioService.isPaused()) {
                                    cache.setCacheState(uri, CacheItem.CacheState.PAUSED);
                                    dataSetChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = Podcast_1626918963_fdada2ce67.this.playlist.size();
                    dataSetChanged = false;
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = Podcast_1626918963_fdada2ce67.this.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (cache.contains(uri)) {
                                CacheItem cacheItem = cache.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (Podcast_1626918963_fdada2ce67.this.isCachedFileAvailable(cache, cacheItem.filename)) {
                                        // The continue statements skip the change flag below, so
                                        // rows that needed no fix do not trigger a redraw.
                                        continue;
                                    }
                                    cache.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (Podcast_1626918963_fdada2ce67.this.isCachedFileAvailable(cache, cacheItem.filename)) {
                                        cache.setDownloaded(uri, true);
                                    } else {
                                        cache.setCacheState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                dataSetChanged = true;
                            }
                        }
                    }
                }
            } else if (Podcast_1626918963_fdada2ce67.this.playlist != null) {
                AudioCacheService service = Podcast_1626918963_fdada2ce67.this.cacheService;
            }
            return dataSetChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled run or a run with no changes leaves the list untouched. The null check
            // covers a view that is already gone.
            if (!isCancelled() && result && Podcast_1626918963_fdada2ce67.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast_1626918963_fdada2ce67.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a resource array, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Last error text shown in the title view. It is saved and restored so the message survives
     * recreation.
     */
    private String statusText;
    /**
     * Whether the refresh menu item is kept; onCreateOptionsMenu removes it while this is false.
     */
    private boolean needRefresh;
    /**
     * True when the resource arrays describe a list that the manager can expand. Only then do
     * onStop save and onRestart reload.
     */
    private boolean playlistExpandable;

    /**
     * Records that a refresh animation was requested before the refresh menu item existed;
     * onCreateOptionsMenu replays it.
     */
    private boolean refreshAnimating;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;

    /**
     * Passed to AppUtils.getAppLink when share text falls back to the app link; -1 is its initial
     * value.
     */
    int swatchColor = -1;
    /**
     * Ringtone group (1 to 3) and row awaiting a permission result; -1 means nothing is pending.
     * Every path that ends the permission flow resets both to -1.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionPosition = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One reused toast, so repeated shuffle or repeat taps replace the shown text instead of
     * queueing toasts.
     */
    private Toast statusToast = null;
    private int unsetPrimary = -536870913;
    private int unsetSecondary = -536870913;
    /**
     * serviceStarted is set as soon as bindService is called. Together with serviceBound it stops
     * onStart and playTrackAt from binding twice before the connection callback arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * While these stay false, ringtone context items 1 to 3 do nothing in onContextItemSelected.
     */
    private boolean ringtoneGroup1Enabled = false;
    private boolean ringtoneGroup2Enabled = false;
    private boolean ringtoneGroup3Enabled = false;
    /**
     * shareEnabled adds the per-row share item; shareAsAction shows the toolbar share item, which
     * is removed when it is false.
     */
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;

    private Playlist playlist;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private boolean cacheStarted;
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private AdLoader trackSource;
    /**
     * Asks for track 0 to play once the service and the list are both ready. onCreate resets it to
     * false.
     */
    private boolean autoPlayPending;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Visibility applied to the time view on the next blink tick; flipped on each tick.
     */
    private boolean blinkVisible = false;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * The item whose track info is being fetched, and the task fetching it. Both are cleared when
     * results arrive, on cancel, and on failure. pendingItem is saved across recreation.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * URI of the last stream whose info lookup returned nothing. It is volatile, so a write from
     * the lookup callback is visible to whichever thread reads it next.
     */
    volatile String lastBadHtml;

    /**
     * Created during construction, so it posts to the thread that built the activity. The track
     * info callbacks use it to reach the UI.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Row index from the "AutoPlayTrack" extra, read only on first creation; -1 means none. It is
     * consumed by whichever comes first: the service connecting or setUpRecyclerView.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder's serviceRef yields the service instance. The null check below covers the
            // case where it yields nothing.
            Podcast_1626918963_fdada2ce67.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Podcast_1626918963_fdada2ce67.this.serviceBound = true;
            if (!(Podcast_1626918963_fdada2ce67.this.playlist == null || Podcast_1626918963_fdada2ce67.this.audioService == null)) {
                Playlist servicePlaylist = Podcast_1626918963_fdada2ce67.this.audioService.getPlaylist();
                // A service with no list, or an empty one, gets this list. One holding a list with
                // the same id is adopted instead, so activity, adapter and service share one
                // instance with one current index. Any other list is left playing untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Podcast_1626918963_fdada2ce67.this.audioService.setPlaylist(Podcast_1626918963_fdada2ce67.this.playlist);
                    Podcast_1626918963_fdada2ce67.this.audioService.playerType = 2;
                    Podcast_1626918963_fdada2ce67.this.audioService.setCacheAware(true);
                } else if (Podcast_1626918963_fdada2ce67.this.playlist.hasSameId(servicePlaylist)) {
                    Podcast_1626918963_fdada2ce67.this.playlist = servicePlaylist;
                    Podcast_1626918963_fdada2ce67.this.audioService.playerType = 2;
                    Podcast_1626918963_fdada2ce67.this.audioService.setCacheAware(true);
                    PlaylistAdapter2 adapter = (PlaylistAdapter2) Podcast_1626918963_fdada2ce67.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Reconciles cache markers against the service just bound.
                Podcast_1626918963_fdada2ce67.this.cacheSyncTask = new CacheSyncTask();
                if (Podcast_1626918963_fdada2ce67.this.cacheSyncTask != null) {
                    Podcast_1626918963_fdada2ce67.this.cacheSyncTask.execute(new Void[0]);
                }
                // An explicit track takes priority over the generic "play first track" request.
                // Both are cleared after use, so a later reconnect does not replay them.
                if (Podcast_1626918963_fdada2ce67.this.autoPlayTrack >= 0) {
                    Podcast_1626918963_fdada2ce67.this.playTrackAt(Podcast_1626918963_fdada2ce67.this.autoPlayTrack);
                    Podcast_1626918963_fdada2ce67.this.autoPlayTrack = -1;
                    Podcast_1626918963_fdada2ce67.this.autoPlayPending = false;
                } else if (Podcast_1626918963_fdada2ce67.this.autoPlayPending) {
                    Podcast_1626918963_fdada2ce67.this.playTrackAt(0);
                    Podcast_1626918963_fdada2ce67.this.autoPlayPending = false;
                }
            }
            // Runs even when no list is loaded yet, so goto_current_track reflects the new
            // binding.
            Podcast_1626918963_fdada2ce67.this.supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. The audioService reference is kept until onDestroy, so
            // calls through it continue to reach the old instance.
            Podcast_1626918963_fdada2ce67.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Podcast_1626918963_fdada2ce67.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Podcast_1626918963_fdada2ce67.this.cacheBound = true;
            // Loads the shared cache first, then this activity's own file. Each load answers with
            // a LOADED broadcast that AudioCacheServiceReceiver turns into another sync run.
            Podcast_1626918963_fdada2ce67.this.cacheService.loadSharedCache("audio_cache.dat");
            Podcast_1626918963_fdada2ce67.this.cacheService.loadCache("Podcast_1626918963_fdada2ce67_cache.dat");
            // Cache awareness is switched on only when the service is playing this list.
            if (Podcast_1626918963_fdada2ce67.this.audioService != null && Podcast_1626918963_fdada2ce67.this.playlist != null && Podcast_1626918963_fdada2ce67.this.playlist.hasSameId(Podcast_1626918963_fdada2ce67.this.audioService.getPlaylist())) {
                Podcast_1626918963_fdada2ce67.this.audioService.setCacheAware(true);
            }
            PlaylistAdapter2 adapter = (PlaylistAdapter2) Podcast_1626918963_fdada2ce67.this.recyclerView.getAdapter();
            if (adapter != null) {
                // The adapter receives the cache service through its AdLoader setter and reads
                // download state from it when binding rows.
                adapter.setAdLoader(Podcast_1626918963_fdada2ce67.this.cacheService);
            }
            Podcast_1626918963_fdada2ce67.this.cacheSyncTask = new CacheSyncTask();
            if (Podcast_1626918963_fdada2ce67.this.cacheSyncTask != null) {
                Podcast_1626918963_fdada2ce67.this.cacheSyncTask.execute(new Void[0]);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Podcast_1626918963_fdada2ce67.this.cacheBound = false;
            Podcast_1626918963_fdada2ce67.this.trackSource = null;
            PlaylistAdapter2 adapter = (PlaylistAdapter2) Podcast_1626918963_fdada2ce67.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setAdLoader(null);
            }
        }
    };
    /**
     * Blinks the elapsed-time view. The first tick sets it INVISIBLE, because blinkVisible starts
     * false, and then flips the flag, so ticks alternate between hidden and shown.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Podcast_1626918963_fdada2ce67.this.timeCurrentView != null) {
                Podcast_1626918963_fdada2ce67.this.timeCurrentView.setVisibility(Podcast_1626918963_fdada2ce67.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Podcast_1626918963_fdada2ce67.this.blinkVisible = !Podcast_1626918963_fdada2ce67.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it plays. Each run reposts itself through
     * progressBar.postDelayed only while isPlaying holds, so the loop ends by itself when playback
     * stops or the service or bar is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Podcast_1626918963_fdada2ce67.this.audioService != null && Podcast_1626918963_fdada2ce67.this.progressBar != null) {
                int pos = Podcast_1626918963_fdada2ce67.this.audioService.getCurrentPosition();
                // -1 is the service's "no position" answer; the text then shows "0:00" instead of
                // formatting it.
                if (pos != -1) {
                    Podcast_1626918963_fdada2ce67.this.progressBar.setProgress(pos);
                    if (Podcast_1626918963_fdada2ce67.this.timeCurrentView == null) {
                        Podcast_1626918963_fdada2ce67.this.timeCurrentView = (TextView) Podcast_1626918963_fdada2ce67.this.findViewById(R.id.time_current);
                    }
                    if (Podcast_1626918963_fdada2ce67.this.timeCurrentView != null) {
                        Podcast_1626918963_fdada2ce67.this.timeCurrentView.setText(TimeFormatter.format(pos));
                    }
                } else {
                    Podcast_1626918963_fdada2ce67.this.progressBar.setProgress(pos);
                    if (Podcast_1626918963_fdada2ce67.this.timeCurrentView == null) {
                        Podcast_1626918963_fdada2ce67.this.timeCurrentView = (TextView) Podcast_1626918963_fdada2ce67.this.findViewById(R.id.time_current);
                    }
                    if (Podcast_1626918963_fdada2ce67.this.timeCurrentView != null) {
                        Podcast_1626918963_fdada2ce67.this.timeCurrentView.setText("0:00");
                    }
                }
                if (Podcast_1626918963_fdada2ce67.this.audioService.isPlaying()) {
                    Podcast_1626918963_fdada2ce67.this.progressBar.postDelayed(Podcast_1626918963_fdada2ce67.this.progressUpdater, 1000);
                }
            }
        }
    };
    private int toolbarColor;
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView timeCurrentView;
    private SeekBar progressBar;
    private TextView trackTitleView;

    /**
     * Callers pass a fresh IdGenerator request code. PendingIntents with equal intents and equal
     * request codes are matched to the same token, so distinct codes keep each download's play
     * extras apart.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist targetPlaylist, int trackIndex, String notificationTitle, int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, targetPlaylist, trackIndex, notificationTitle), 0);
    }

    /**
     * Builds the PLAY intent for AudioService: track index, player type 2, the list id when a list
     * is given, the manager's prefs name, and an optional title. It also carries a PendingIntent
     * that starts the manager's load of this activity's playlist JSON.
     */
    private static Intent buildPlayIntent(Context context, Playlist targetPlaylist, int trackIndex, String notificationTitle) {
        Intent playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
        if (targetPlaylist != null) {
            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", targetPlaylist.id);
        }
        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1626918963_fdada2ce67_PlaylistManager.getPrefsName());
        if (notificationTitle != null && !notificationTitle.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", notificationTitle);
        }
        Intent loadIntent = Podcast_1626918963_fdada2ce67_PlaylistManager.buildLoadIntent(context, "Podcast_1626918963_fdada2ce67_playlist.json");
        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdGenerator.next(), loadIntent, 0));
        return playIntent;
    }

    /**
     * Builds share text. For example, title "Ep 5", artist "Ann", no album or date, and URI
     * "ep5.mp3" give "Ep 5 (Ann) ep5.mp3" inside listening_to. With no title the URI is used
     * alone; with neither, or a null item, an empty string is used.
     */
    private String buildListeningText(AudioItem audioItem) {
        String title = "";
        if (audioItem != null) {
            String itemTitle = audioItem.title;
            if (itemTitle == null || itemTitle.length() <= 0) {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    title = audioItem.uri;
                }
            } else {
                title = itemTitle;
                String performer = audioItem.artist;
                String album = audioItem.album;
                String date = audioItem.pubDate;
                boolean hasPerformer = performer != null && performer.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                if (hasPerformer || hasAlbum || hasDate) {
                    title = title + " (";
                    if (hasPerformer) {
                        title = title + performer;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasDate) {
                            // The date string goes through DateParser and is formatted with
                            // DateUtils using the flags given here.
                            title = title + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), 524304);
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasDate) {
                            title = title + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), 524304);
                        }
                    } else if (hasDate) {
                        title = title + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), 524304);
                    }
                    title = title + ")";
                }
                if (title.length() > 0) {
                    title = title + " ";
                }
                title = title + audioItem.uri;
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Records the group and row, then checks WRITE_EXTERNAL_STORAGE. If it is missing, the
     * rationale dialog (when the platform asks for one) or a direct request follows, with the
     * group as request code, and onRequestPermissionsResult finishes the job. If it is granted,
     * the group maps to a ringtone type right away.
     */
    private void setRingtoneOrRequestPermission(int permissionGroup, int position) {
        this.pendingPermissionGroup = permissionGroup;
        this.pendingPermissionPosition = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending group, which
                                // onRequestPermissionsResult maps back to a ringtone type.
                                ActivityCompat.requestPermissions(Podcast_1626918963_fdada2ce67.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Podcast_1626918963_fdada2ce67.this.pendingPermissionGroup);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Podcast_1626918963_fdada2ce67.this.pendingPermissionGroup = -1;
                                Podcast_1626918963_fdada2ce67.this.pendingPermissionPosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Podcast_1626918963_fdada2ce67.this.pendingPermissionGroup = -1;
                        Podcast_1626918963_fdada2ce67.this.pendingPermissionPosition = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionGroup);
            return;
        }
        // Groups map to ringtone types 1, 2 and 4, the only values getRingtoneTypeName accepts.
        // Any other group sets nothing but still clears the pending values.
        switch (permissionGroup) {
            case 1:
                setRingtone(position, 1);
                break;
            case 2:
                setRingtone(position, 2);
                break;
            case 3:
                setRingtone(position, 4);
                break;
            default:
                break;
        }
        this.pendingPermissionGroup = -1;
        this.pendingPermissionPosition = -1;
    }

    /**
     * Asks the manager to load the saved JSON when it is no older than the given age. The reply
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626918963_fdada2ce67.PlaylistManager.action.LOAD", null, this, Podcast_1626918963_fdada2ce67_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Podcast_1626918963_fdada2ce67_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Clears the pending lookup at once, then does the UI work through the handler. That work
     * removes progress dialog 3, fills the track-info fields and shows dialog 2. Artist, album and
     * year are always reset to empty, so onPrepareDialog hides those sections.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    String status;
                    String icyDescription = "";
                    Podcast_1626918963_fdada2ce67.this.removeDialog(3);
                    // An empty result shows only the item's own title. A real result appends the
                    // stream title after a blank line when one is present, and adds the status and
                    // listener lines.
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        Podcast_1626918963_fdada2ce67.this.trackInfoTitle = audioItem.title;
                    } else {
                        String separator = System.getProperty("line.separator");
                        Podcast_1626918963_fdada2ce67.this.trackInfoTitle = trackInfo.getTitle().length() > 0 ? audioItem.title + separator + separator + trackInfo.getTitle() : audioItem.title;
                        // A nonzero status is reported as online, zero as offline.
                        if (trackInfo.status != 0) {
                            status = Podcast_1626918963_fdada2ce67.this.getString(R.string.metadata_status_online);
                        } else {
                            status = Podcast_1626918963_fdada2ce67.this.getString(R.string.metadata_status_offline);
                        }
                        icyDescription = status + separator + Podcast_1626918963_fdada2ce67.this.getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.listenerLimit)) + separator + Podcast_1626918963_fdada2ce67.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)) + separator + Podcast_1626918963_fdada2ce67.this.getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)) + separator + Podcast_1626918963_fdada2ce67.this.getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
                    }
                    Podcast_1626918963_fdada2ce67.this.trackInfoShoutcast = icyDescription;
                    Podcast_1626918963_fdada2ce67.this.trackInfoArtist = "";
                    Podcast_1626918963_fdada2ce67.this.trackInfoAlbum = "";
                    Podcast_1626918963_fdada2ce67.this.trackInfoYear = "";
                    Podcast_1626918963_fdada2ce67.this.trackInfoDescription = audioItem.description;
                    Podcast_1626918963_fdada2ce67.this.trackInfoScrollY = 0;
                    Podcast_1626918963_fdada2ce67.this.showingTrackInfo = true;
                    Podcast_1626918963_fdada2ce67.this.showDialog(2);
                    Podcast_1626918963_fdada2ce67.this.isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant. Dismissing
     * the dialog any other way goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True for a non-null URI that differs from the last stream whose lookup failed. A failing
     * stream is therefore queried once; after that, its info is shown empty without a new query.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    // True when the cached file for the given name exists on disk.
    private boolean isCachedFileAvailable(AudioCacheService service, String filename) {
        // Null or empty names count as missing, so rows without a file name are treated as not on
        // disk.
        return service != null && filename != null && filename.length() > 0
                && new File(service.getFilePath(filename)).exists();
    }

    /**
     * Explains the need, then opens the system screen that grants this package write-settings
     * access. Its result returns to onActivityResult with request code 50, which resumes the
     * ringtone flow.
     */
    private void requestWriteSettingsPermission(int permissionGroup, int position) {
        this.pendingPermissionGroup = permissionGroup;
        this.pendingPermissionPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                        Podcast_1626918963_fdada2ce67.this.startActivityForResult(intent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Podcast_1626918963_fdada2ce67.this.pendingPermissionGroup = -1;
                        Podcast_1626918963_fdada2ce67.this.pendingPermissionPosition = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Podcast_1626918963_fdada2ce67.this.pendingPermissionGroup = -1;
                Podcast_1626918963_fdada2ce67.this.pendingPermissionPosition = -1;
            }
        });
    }

    // Hands the freshly loaded playlist to the audio service, keeping its current track when it is the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = this.audioService.getPlaylist();
            if (currentPlaylist != null) {
                // Called before the list comparisons below.
                Playlist.ensureInitialized();
                if (!currentPlaylist.isSameAs(this.playlist)) {
                    // A service list with a different id belongs to another screen and is not
                    // replaced; the method returns before setPlaylist.
                    if (!currentPlaylist.hasSameId(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index while its item still matches the service's current
                    // item. Otherwise the item is looked up in the new list by object, then by
                    // URI. For example, if a refresh inserts one new episode at the top, the
                    // episode at old index 4 is found at 5.
                    int newIndex = currentPlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(newIndex), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            newIndex = newPlaylist.indexOf(item);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // If no match was found (-1), the new list keeps whatever current index it
                    // already had.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // Copies the live playback state, so the context menu, which reads playerState,
                // matches the service.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Applies the mode to the service and the list, then stores its name under REPEAT_MODE. The
     * store uses commit, which writes synchronously. A null or empty message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev805483.app912635.SoundBoardActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0 && message != null && message.length() > 0) {
            if (this.statusToast == null) {
                this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.statusToast != null) {
                this.statusToast.setText(message);
                this.statusToast.show();
            }
        }
    }

    /**
     * Applies the mode to this list and to the service's list; turning shuffle on makes a new play
     * order. A null or empty message changes the mode without a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        // The service's list is handled separately only when it is a different object, so a shared
        // instance is not shuffled twice.
        if (servicePlaylist != null && servicePlaylist != this.playlist) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                servicePlaylist.shuffle();
            }
        }
        if (message != null && message.length() > 0) {
            if (this.statusToast == null) {
                this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.statusToast != null) {
                this.statusToast.setText(message);
                this.statusToast.show();
            }
        }
    }

    /**
     * Stored as well as shown, so onSaveInstanceState can restore the message.
     */
    private void showStatusText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Marks the row current, then, if both the adapter item and the service exist, hands the
     * service this list and starts PLAY for the row. A cached resume point of 0 or more is sent as
     * SEEK_TO. If the service is not bound yet, the same intent is also used to bind it.
     */
    private void playTrackAt(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter2 adapter = (PlaylistAdapter2) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setCacheAware(true);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", position);
            if (this.cacheService != null) {
                int startPos = this.cacheService.getSavedPosition(item.uri);
                if (startPos >= 0) {
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", startPos);
                }
            }
            startService(intent);
            // Dropped so the next lookup finds the title view again.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceStarted = true;
                bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    public final void openEpisode(int pos) {
        // Negative positions are ignored. The list is published through the manager's static slot,
        // which the episode activity opened here relies on; the launch goes through AdManager.
        if (pos >= 0) {
            Intent activityIntent = new Intent(this, Podcast_1626918963_fdada2ce67_Episode.class);
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activityIntent.putExtra("TRACK_INDEX", pos);
            Podcast_1626918963_fdada2ce67_PlaylistManager.setCurrentPlaylist(this.playlist);
            AdManager.launch(this, new IntentLauncher(this, activityIntent));
        }
    }

    private void setRingtone(int position, int ringtoneType) {
        // Checks run in order: storage mounted, list present, valid row, not a live stream, then
        // the phone check. Each failure shows its own toast and stops. Only when all pass does
        // SetRingtoneService get the item, the list's audio folder and the type.
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!isNotPhone() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
                        intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        // Only 1, 2 and 4 are accepted. Any other value throws IllegalArgumentException, so
        // callers must pass one of these three.
        switch (ringtoneType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(resId);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1626918963_fdada2ce67_activity_title);
    }

    /**
     * Lowercases "Podcast" and appends "_event", giving "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 comes back from the write-settings screen. If the permission is now granted
        // and both pending values are set, the storage-permission step runs next; otherwise the
        // pending ringtone is dropped. super always runs as well.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingPermissionGroup == -1 || this.pendingPermissionPosition == -1)) {
                    setRingtoneOrRequestPermission(this.pendingPermissionGroup, this.pendingPermissionPosition);
                }
            } else {
                this.pendingPermissionGroup = -1;
                this.pendingPermissionPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Seeds the manager's slot with an empty list carrying the fixed id, the modes and the episode
     * activity class. It then sends EXPAND with the four resource arrays and asks the manager to
     * save afterwards. The id matches the one used in onCreate, so hasSameId comparisons hold
     * across both paths.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626918963_fdada2ce67.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1626918963_fdada2ce67_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Podcast_1626918963_fdada2ce67/podcast_playlist_137";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev805483.app912635.Podcast_1626918963_fdada2ce67_Episode";
        Podcast_1626918963_fdada2ce67_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1626918963_fdada2ce67_track_files);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1626918963_fdada2ce67_track_titles);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1626918963_fdada2ce67_track_descriptions);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1626918963_fdada2ce67_track_types);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Podcast_1626918963_fdada2ce67_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The first call creates the adapter with this activity as its click, menu, load and state
     * listener. Later calls swap in the current list and reattach the cache service. The saved
     * scroll position is then restored.
     */
    private void setUpRecyclerView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, this.playlist, this.cacheService, R.layout.podcast_list_row_podcast_1626918963_fdada2ce67));
            } else {
                PlaylistAdapter2 adapter = (PlaylistAdapter2) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                    if (this.cacheService != null) {
                        adapter.setAdLoader(this.cacheService);
                    }
                }
            }
            restoreScrollPosition();
            if (this.playlist != null && this.audioService != null) {
                // An autoplay request plays only when the service is stopped, or paused on a list
                // with another id, so a paused episode of this list is not restarted. The request
                // is cleared whether or not it played.
                if (this.autoPlayTrack >= 0) {
                    boolean newSong = this.playlist.hasSameId(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !newSong)) {
                        playTrackAt(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (!this.autoPlayPending) {
                    return;
                } else {
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !this.playlist.hasSameId(this.audioService.getPlaylist()))) {
                        playTrackAt(0);
                    }
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * The starting value is SEQUENTIAL, so the fallback chain below applies only when that
     * starting value is null, and callers receive SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void restoreScrollPosition() {
        // Reads listIndex, written by savePlaybackState into this activity's private preferences;
        // it defaults to row 0.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int position = settings.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.cacheService != null) {
                boolean canPlay = true;
                if (item != null && item.isRemote() && !item.isLocalFile() && !this.cacheService.isDownloaded(item.uri)) {
                    if (DOWNLOAD_OPTIONS_ENABLED) {
                        String url = item.uri;
                        CacheItem.CacheState state;
                        boolean canPerformDownload;
                        // Download is offered unless the URI is queued, downloading, downloaded or
                        // playing. "Download and play" is also withheld while the URI is
                        // streaming.
                        if (this.cacheService != null && (state = this.cacheService.getCacheState(url)) != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING) {
                            canPerformDownload = true;
                        } else {
                            canPerformDownload = false;
                        }
                        if (canPerformDownload) {
                            if (this.cacheService.getCacheState(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    String cancelUrl = item.uri;
                    boolean canCancel = this.cacheService != null && this.cacheService.getCacheState(cancelUrl) == CacheItem.CacheState.DOWNLOADING;
                    if (canCancel) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    String streamUrl = item.uri;
                    CacheItem.CacheState streamState;
                    boolean canPerformStream;
                    // Streaming is offered unless the URI is already streaming, downloading,
                    // downloaded or playing.
                    if (this.cacheService != null && (streamState = this.cacheService.getCacheState(streamUrl)) != CacheItem.CacheState.STREAMING && streamState != CacheItem.CacheState.DOWNLOADING && streamState != CacheItem.CacheState.DOWNLOADED && streamState != CacheItem.CacheState.PLAYING) {
                        canPerformStream = true;
                    } else {
                        canPerformStream = false;
                    }
                    if (canPerformStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // Pause, stop and live rewind apply only to the service's current row of this
                    // list; canPlay is false for every other row.
                    if (!(this.audioService != null && this.playlist.hasSameId(this.audioService.getPlaylist())) || !this.playlist.isCurrentIndex(position)) {
                        canPlay = false;
                    }
                    // Pause appears only while playing, stop while playing or paused. Rewind
                    // appears when the service position is past 0, or, for other rows, when the
                    // cache holds a saved position past 0.
                    if (canPlay && this.audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (canPlay && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.cacheService.getSavedPosition(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(this.audioService != null && this.playlist.hasSameId(this.audioService.getPlaylist())) || !this.playlist.isCurrentIndex(position)) {
                        canPlay = false;
                    }
                    // This branch reads the list's playerState, copied from the service in
                    // syncServicePlaylist, instead of asking the service. Play is offered unless
                    // this row is current and Playing.
                    AudioService.PlaybackState state = this.playlist.playerState;
                    if (!canPlay || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (canPlay) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.cacheService.getSavedPosition(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    if (item != null && this.cacheService.isDownloaded(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added for any valid row when enabled, even before the cache service is
            // bound.
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Restores the saved UI state and reads the autoplay extra only on first creation. It then
     * picks the list source. If the manager is idle, an expandable list is loaded through the
     * manager, and any other list is built from resources and shown at once. If the manager is
     * busy, only the flags and the animation are set, and its broadcast supplies the list later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean showTrackInfo;
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1626918963_fdada2ce67_activity_title);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showTrackInfo;
            // These keys must match the ones written in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                // A lookup that was in flight counts as track info being shown for the max-age
                // choice below.
                showTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                showStatusText(this.statusText);
            }
            this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        if (!Podcast_1626918963_fdada2ce67_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1626918963_fdada2ce67_track_types, R.array.Podcast_1626918963_fdada2ce67_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // Passes a max age of 0 while track info was showing or being fetched; otherwise
                // 86400000 ms, which is one day.
                long maxAge = (this.showingTrackInfo || showTrackInfo) ? 0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Podcast_1626918963_fdada2ce67/podcast_playlist_137";
                Playlist.Builder tracks = builder.fromResources(this, R.array.Podcast_1626918963_fdada2ce67_track_files, R.array.Podcast_1626918963_fdada2ce67_track_titles, R.array.Podcast_1626918963_fdada2ce67_track_descriptions, R.array.Podcast_1626918963_fdada2ce67_track_types);
                tracks.source = Playlist.PlaylistSource.MANUAL;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.detailActivityClassName = "com.mivorio.dev805483.app912635.Podcast_1626918963_fdada2ce67_Episode";
                this.playlist = tracks.build();
                setUpRecyclerView();
            }
        } else {
            if (savedInstanceState == null) {
                // On first creation during a busy manager, both flags are derived from the
                // resource arrays. After recreation they were already restored from the bundle.
                this.needRefresh = Playlist.isExpandable(this, R.array.Podcast_1626918963_fdada2ce67_track_types, R.array.Podcast_1626918963_fdada2ce67_track_files);
                this.playlistExpandable = this.needRefresh;
            }
            // Only an expansion in progress shows the animation. A plain load does not.
            if (Podcast_1626918963_fdada2ce67_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The current rotation is recorded once, at creation.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean canGoto = false;
            // "Go to current track" is visible only when the service holds this list's id and the
            // list has a current index.
            if (!(this.playlist == null || this.audioService == null)) {
                boolean sameSong = this.playlist.hasSameId(this.audioService.getPlaylist());
                int currentTrack = this.playlist.getCurrentIndex();
                if (sameSong && currentTrack != -1) {
                    canGoto = true;
                }
            }
            item.setVisible(canGoto);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (this.shareAsAction) {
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
        // The refresh item exists only for expandable lists. A refresh animation requested before
        // the menu existed is started now, now that the item is available.
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The refresh item saves the scroll and player state before expanding. Repeat items act only
     * when a list exists. The shuffle items leave handled false, so their return value comes from
     * super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast_1626918963_fdada2ce67");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String message = "";
                // With an inactive service, the share text describes the list's current item. With
                // an active one, it uses the now-playing text, unless that equals the no_track
                // string, followed by the item URI. If both are empty, the app link is shared
                // instead.
                if (this.audioService == null || !this.audioService.isActive()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        message = buildListeningText(this.playlist.getCurrentItem());
                    }
                } else {
                    String title = this.audioService.getNowPlayingText();
                    if (!(title == null || title.length() <= 0 || title.equals(getString(R.string.no_track)))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppLink(this, this.swatchColor));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", message);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleModeOn = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleModeOn, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                if (this.playlist != null && this.audioService != null) {
                    boolean sameSong = this.playlist.hasSameId(this.audioService.getPlaylist());
                    int currentTrack = this.playlist.getCurrentIndex();
                    // Opens the episode screen at the current row, after publishing the list
                    // through the manager's slot. Otherwise a toast reports that there is no
                    // current track.
                    if (sameSong && currentTrack != -1) {
                        intent = new Intent(this, Podcast_1626918963_fdada2ce67_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast_1626918963_fdada2ce67_PlaylistManager.setCurrentPlaylist(this.playlist);
                        startActivity(intent);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists reload on restart. An EXPANDED status triggers a fresh expansion,
        // SAVED a load with a one-day max age, and any other status leaves the list alone.
        if (this.playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Podcast_1626918963_fdada2ce67_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // key is absent and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is read again on every start, so changes made in
        // PodcastPreferences take effect on return.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binding uses the START action and is not preceded by startService. playTrackAt starts
        // the service when playback begins.
        if (!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;
            Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
            bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound, with BIND_IMPORTANT. If it is already
        // bound, only its two cache files are reloaded.
        if (!this.cacheBound && !this.cacheStarted) {
            this.cacheStarted = true;
            Intent cacheIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, this.cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (this.cacheBound && this.cacheService != null) {
            this.cacheService.loadSharedCache("audio_cache.dat");
            this.cacheService.loadCache("Podcast_1626918963_fdada2ce67_cache.dat");
        }
        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, so every start registers exactly one instance. LocalBroadcastManager delivers
        // only broadcasts sent within this process.
        if (this.cacheReceiver == null) {
            IntentFilter cacheServiceReceiverFilter = new IntentFilter("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED");
            cacheServiceReceiverFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE");
            cacheServiceReceiverFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheServiceReceiverFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED");
            cacheServiceReceiverFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED");
            cacheServiceReceiverFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED");
            cacheServiceReceiverFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");
            cacheServiceReceiverFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.cacheReceiver, cacheServiceReceiverFilter);
            }
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter audioServiceReceiverFilter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            audioServiceReceiverFilter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceReceiverFilter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            audioServiceReceiverFilter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            audioServiceReceiverFilter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            audioServiceReceiverFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioServiceReceiverFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneReceiverFilter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
            ringtoneReceiverFilter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
            ringtoneReceiverFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneReceiverFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistReceiverFilter = new IntentFilter("com.mivorio.dev805483.app912635.Podcast_1626918963_fdada2ce67.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistReceiverFilter.addAction("com.mivorio.dev805483.app912635.Podcast_1626918963_fdada2ce67.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistReceiverFilter.addAction("com.mivorio.dev805483.app912635.Podcast_1626918963_fdada2ce67.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistReceiverFilter.addAction("com.mivorio.dev805483.app912635.Podcast_1626918963_fdada2ce67.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistReceiverFilter.addAction("com.mivorio.dev805483.app912635.Podcast_1626918963_fdada2ce67.PlaylistManager.broadcast.ERROR");
            playlistReceiverFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistReceiverFilter);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll row and player state are written each time the activity leaves the
        // foreground.
        savePlaybackState();
        this.retainingConfig = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving or expanding, so the
        // file is not written twice at the same time.
        if (this.playlistExpandable && !Podcast_1626918963_fdada2ce67_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling stops the worker loop at its next isCancelled check, and onPostExecute will
        // not redraw.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }
        PlaylistAdapter2 adapter = (PlaylistAdapter2) this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setAdLoader(null);
        }
        // The cache is saved before the service reference is nulled below, because saveCache needs
        // the instance.
        AudioCacheService.saveCache(this, this.cacheService);
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheStarted = false;
            this.cacheService = null;
        }
        if (this.cacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Views are dropped so lookups after the next start find the live views again.
        this.trackTitleView = null;
        this.progressBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A lookup still running is cancelled so its callback does not post dialogs to a destroyed
        // activity.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int secondaryColor) {
        // -1 means the swatch has no color, and the previous toolbar color is kept.
        if (color != -1) {
            this.toolbarColor = color;
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the service this list and plays its current index, or 0 when there is no
            // list.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast_1626918963_fdada2ce67");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service when it holds this list. Otherwise only
                // the list's own index moves and the rows are redrawn, so nothing starts playing.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles shuffle from the list's mode, or from getShuffleMode when there is no
                // list, and shows the matching toast.
                if ((this.playlist != null ? this.playlist.shuffleMode : getShuffleMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no list the
                // cycle starts as if it were OFF.
                switch (this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // populateContextMenu stores the row in the item id, so -1 marks an item not built there
        // and goes to super.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 stores the row's item and shows progress dialog 3; onPrepareDialog for that
        // dialog starts the actual lookup.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem infoItem = this.playlist.getItem(position);
                if (infoItem != null) {
                    this.pendingItem = infoItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                // Ringtone groups check write-settings access first and the storage permission
                // second. Both requests resume through the pending group and row.
                if (this.ringtoneGroup1Enabled) {
                    if (canWriteSettings()) {
                        setRingtoneOrRequestPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (this.ringtoneGroup2Enabled) {
                    if (canWriteSettings()) {
                        setRingtoneOrRequestPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (this.ringtoneGroup3Enabled) {
                    if (canWriteSettings()) {
                        setRingtoneOrRequestPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem shareItem = this.playlist.getItem(position);
                        if (shareItem != null) {
                            String message = buildListeningText(shareItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppUtils.getAppLink(this, this.swatchColor));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", message);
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
            // "Download and play" builds a PendingIntent that plays this row. It goes to the bound
            // cache service, or to a DOWNLOAD intent with the autoplay extras when that service is
            // not bound. Live streams and local items are skipped.
            case 11:
                if (this.playlist != null) {
                    AudioItem downloadItem = this.playlist.getItem(position);
                    if (downloadItem != null && downloadItem.isRemote() && !downloadItem.type.isLiveStream()) {
                        int playRequestCode = IdGenerator.next();
                        PendingIntent playPendingIntent = buildPlayPendingIntent(this, this.playlist, position, downloadItem.title, playRequestCode);
                        if (playPendingIntent != null) {
                            if (this.cacheService != null) {
                                this.cacheService.download(downloadItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Podcast", "Play", "Podcast_1626918963_fdada2ce67");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // A plain download: the bound service is called directly when present, otherwise a
            // DOWNLOAD intent is sent with autoplay false.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (this.cacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            this.cacheService.download(audioItem.uri, false);
                        }
                    }
                }
                break;
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem cancelItem = this.playlist.getItem(position);
                    if (cancelItem != null) {
                        this.cacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
            // Stream and play both start the row through playTrackAt; the cache settings then
            // decide whether it streams or plays from the file.
            case 14:
            case 15:
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast_1626918963_fdada2ce67");
                break;
            // Pause and stop reach the service only for the current row of the list it holds.
            case 16:
                if (this.audioService != null && this.playlist != null && this.playlist.hasSameId(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.playerType = 2;
                    this.audioService.setCacheAware(true);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.hasSameId(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.playerType = 2;
                    this.audioService.setCacheAware(true);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                // Rewinding the live row seeks the service to 0 and clears the saved position.
                // Rewinding any other row only clears the saved position, and needs the cache
                // service for that. Rows are redrawn only when something changed.
                if (this.audioService != null && this.playlist != null) {
                    boolean rewound = false;
                    if (this.playlist.hasSameId(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 2;
                        this.audioService.setCacheAware(true);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setSavedPosition(this.playlist.getItemUri(position), 0);
                        }
                        rewound = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setSavedPosition(this.playlist.getItemUri(position), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete goes through the bound cache service, or through a DELETE intent when it
                // is not bound. The DELETED broadcast then shows the toast.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (this.cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            this.cacheService.delete(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo fields, which showTrackInfo or the restored bundle
        // set; it is filled only while showingTrackInfo is true and its view exists.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title is replaced by the track_has_no_title text.
                    titleText.setText((this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are hidden together when the value
                // is empty, and shown otherwise.
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // Scrolling is posted so it runs after the new description is laid out, and
                    // the saved offset applies to the new text.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Podcast_1626918963_fdada2ce67.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup for pendingItem. Live streams use StreamInfoTask, assets
            // AssetInfoTask, and all others RemoteInfoTask; each reports back through a callback
            // that ends in showTrackInfo.
            final AudioItem currentItem = this.pendingItem;
            if (currentItem != null) {
                if (currentItem.type.isLiveStream()) {
                    // A stream whose last lookup failed is not queried again, and its info is
                    // shown empty straight away.
                    if (isNewBadHtml(currentItem.uri)) {
                        this.pendingItem = currentItem;
                        TrackInfoTask.Callback streamCallback = new TrackInfoTask.Callback() {
                            @Override
                            public final void onTrackInfo(TrackInfo2 trackInfo) {
                                Podcast_1626918963_fdada2ce67.this.pendingTask = null;
                                Podcast_1626918963_fdada2ce67.this.pendingItem = null;
                                // An empty answer for a new URI records it in lastBadHtml, removes
                                // the progress dialog and shows an error toast. An empty answer
                                // for the already-recorded URI shows empty info instead.
                                if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                                    if (Podcast_1626918963_fdada2ce67.this.isNewBadHtml(currentItem.uri)) {
                                        Podcast_1626918963_fdada2ce67.this.lastBadHtml = currentItem.uri;
                                        if (Podcast_1626918963_fdada2ce67.this.handler != null) {
                                            Podcast_1626918963_fdada2ce67.this.handler.post(new Runnable() {
                                                @Override
                                                public final void run() {
                                                    Podcast_1626918963_fdada2ce67.this.removeDialog(3);
                                                    Toast.makeText(Podcast_1626918963_fdada2ce67.this.getApplicationContext(), Podcast_1626918963_fdada2ce67.this.getString(R.string.error_getting_track_info), Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                        return;
                                    }
                                    Podcast_1626918963_fdada2ce67.this.showTrackInfo(currentItem, TrackInfo2.empty());
                                    return;
                                }
                                Podcast_1626918963_fdada2ce67.this.showTrackInfo(currentItem, trackInfo);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
                        this.pendingTask = streamTask;
                        streamTask.execute(new String[]{currentItem.uri});
                        return;
                    }
                    showTrackInfo(currentItem, TrackInfo2.empty());
                    return;
                }
                this.pendingItem = currentItem;
                TrackInfoTask.Callback infoCallback = new TrackInfoTask.Callback() {
                    @Override
                    public final void onTrackInfo(TrackInfo2 trackInfo) {
                        Podcast_1626918963_fdada2ce67.this.showTrackInfo(currentItem, trackInfo);
                    }
                };
                if (currentItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                    this.pendingTask = assetTask;
                    try {
                        String audioFile = currentItem.uri;
                        String audioFolder = this.playlist.audioFolder;
                        // The asset path joins the list's audio folder and the URI. For example,
                        // folder "audio" and "ep1.mp3" give "audio/ep1.mp3"; a null or empty
                        // folder gives "ep1.mp3".
                        String assetPath = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + audioFile : audioFile;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Toast.makeText(Podcast_1626918963_fdada2ce67.this, Podcast_1626918963_fdada2ce67.this.getString(R.string.unable_to_get_metadata_for_asset, currentItem.uri), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(infoCallback);
                this.pendingTask = remoteTask;
                remoteTask.execute(new String[]{currentItem.uri});
                return;
            }
            // With no pending item, only the error toast is shown.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Toast.makeText(Podcast_1626918963_fdada2ce67.this.getApplicationContext(), Podcast_1626918963_fdada2ce67.this.getString(R.string.error_getting_track_info), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id != 2) {
            if (id != 3) {
                return super.onCreateDialog(id);
            }
            // The progress dialog's cancel listener stops the lookup and removes the dialog. The
            // next showDialog(3) then builds it again, and onPrepareDialog starts a new lookup.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (Podcast_1626918963_fdada2ce67.this.pendingTask != null) {
                        Podcast_1626918963_fdada2ce67.this.pendingTask.cancel(true);
                        Podcast_1626918963_fdada2ce67.this.pendingTask = null;
                        Podcast_1626918963_fdada2ce67.this.pendingItem = null;
                        Podcast_1626918963_fdada2ce67.this.removeDialog(3);
                    }
                }
            });
            return progressDialog;
        }
        // The inflated view is kept in a field, which onPrepareDialog fills and
        // onSaveInstanceState reads for its scroll offset. OK and cancel both clear
        // showingTrackInfo.
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                Podcast_1626918963_fdada2ce67.this.showingTrackInfo = false;
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Podcast_1626918963_fdada2ce67.this.showingTrackInfo = false;
            }
        }).create();
    }

    private void savePlaybackState() {
        if (this.layoutManager != null) {
            // No fully visible row gives -1, for example with an empty list, and that is saved as
            // 0.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // The player state name and current index are stored only when a list exists.
                    // commit writes synchronously.
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True when the service is bound and holds a list with this list's id, whether or not it
        // is playing.
        return this.audioService != null && this.playlist != null && this.playlist.hasSameId(this.audioService.getPlaylist());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the ringtone groups used in setRingtoneOrRequestPermission. A
        // grant sets the stored row with the mapped type, and a denial does nothing. The pending
        // values are cleared in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPermissionPosition, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPermissionPosition, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPermissionPosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionGroup = -1;
        this.pendingPermissionPosition = -1;
    }

    private boolean canWriteSettings() {
        // Write-settings access needs a runtime grant from API 23 (M) on; earlier versions always
        // report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean isNotPhone() {
        // Returns true without a telephony manager, or when its phone type is anything but
        // PHONE_TYPE_NONE.
        TelephonyManager telManager = (TelephonyManager) getSystemService("phone");
        return telManager == null || telManager.getPhoneType() != 0;
    }

    private static boolean isExternalStorageMounted() {
        // Compares with the "mounted" value, which is Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private void startRefreshAnimation() {
        boolean animate = true;
        // With the menu item present, its action view is expanded and no replay is needed. Without
        // it, refreshAnimating stays true, so onCreateOptionsMenu starts the animation later.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            animate = false;
        }
        this.refreshAnimating = animate;
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshAnimating = false;
    }

    private void savePlaylist() {
        // The list is published to the manager's static slot just before SAVE is sent; openEpisode
        // and expandPlaylist use the same slot.
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626918963_fdada2ce67.PlaylistManager.action.SAVE", null, this, Podcast_1626918963_fdada2ce67_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Podcast_1626918963_fdada2ce67_playlist.json");
        Podcast_1626918963_fdada2ce67_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }
}
