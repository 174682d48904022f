/*
 * Shows a podcast's episode list in a RecyclerView and controls playback through a bound
 * AudioService and downloads through a bound AudioCacheService. The list is either built directly
 * from four resource arrays or, when those arrays call for expansion, requested from the
 * PlaylistManager service; that service's broadcasts reach PlaylistManagerReceiver, which replaces
 * the playlist field and refreshes the adapter. onStart binds both services and registers four
 * local broadcast receivers, and onStop saves, cancels the running CacheSyncTask, unbinds and
 * unregisters them. audioCacheService is cleared in onStop, while audioService is only cleared in
 * onDestroy. CacheSyncTask brings cache entries in line with files on disk and with the player's
 * state, and context-menu choices lead to download, playback, sharing, track info, or a
 * write-settings then storage permission chain that ends in setting a ringtone.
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
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * Implements the adapter's click, context-menu and ad callbacks itself, which is why
 * refreshAdapter passes this for three listener arguments when it creates the PlaylistAdapter2.
 */
public class Podcast_1626919778_eb81cc8ec7 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter2.AdLoadListener,
        PlaylistAdapter2.AdStateListener {

    /**
     * Gates the download and download-and-play entries in onCreateContextMenu. Being static, its
     * value is shared by every instance of this activity.
     */
    private static boolean downloadMenuEnabled = true;
    /**
     * Passed to AppUtils.getModuleTitle to build the fallback share text when neither the player
     * nor the list gives anything to share.
     */
    int moduleId = -1;

    private LocalBroadcastManager localBroadcastManager;

    private AudioService audioService;

    /**
     * Brings this screen's playlist and the service's playlist together once the service is bound.
     * If the service holds no list it receives this one; if it already plays the same list, this
     * screen adopts the service's object. A cache sync and any pending autoplay follow.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Unwraps the service instance from the binder; the cast requires AudioService's
            // binder to be a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) iBinder).service.get();
            audioServiceBound = true;

            // When the playlist does not exist yet (an expandable list still loading), nothing is
            // reconciled here; refreshAdapter handles the pending autoplay once
            // PlaylistManagerReceiver delivers the list.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service has no current playlist: send it this one
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                } else {
                    // When the service plays some other list, this screen's playlist is left alone
                    // and the service keeps its own.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Service is currently playing this playlist
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // The sync also needs the cache service; if that is not bound yet, the task finds
                // it null and returns false, and cacheConnection starts another sync when it
                // connects.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // A track index from the launch intent takes priority over autoPlayPending.
                // Example: launched with AutoPlayTrack 3, this plays track 3 and sets the field to
                // -1, so a later reconnect does not start it again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Re-prepares the options menu so goto_current_track becomes visible when the service
            // turns out to be playing this list.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            audioServiceBound = false;
        }
    };

    /**
     * bound is true between connection and unbinding. requested is set before bindService is
     * called, so onStart does not bind a second time while the first connection is still pending.
     * onStop resets both.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceRequested = false;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private AudioCacheService audioCacheService;

    /**
     * Once bound, the cache service loads its data, the adapter gets it so rows can show download
     * state, and a cache sync runs against the current playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).service.get();
            cacheServiceBound = true;
            // Selects the shared cache file name before merging this podcast's own file. onStart
            // repeats the same pair when the service is already bound, and
            // AudioCacheServiceReceiver reacts to a LOADED broadcast for either name.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge(AUDIO_CACHE_FILENAME);
            // Autoplay is switched on only when the service already plays this same playlist.
            if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setAutoPlay(true);
            }
            // The adapter may have been created in onCreate with a null cache service, before this
            // connection existed; here it receives the real one.
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag and the adapter's ad loader are cleared here; audioCacheService itself
            // is cleared in onStop.
            cacheServiceBound = false;
            trackInfoTask = null;
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setAdLoader(null);
            }
        }
    };

    private boolean cacheServiceBound = false;
    private boolean cacheServiceRequested = false;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * The most recently started sync. It is started by either service connection and by
     * loadCacheSync on a LOADED broadcast, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Shared by all instances; isParentReachable asks it about this activity with the "material"
     * argument.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Together with pendingTrackIndex, this carries a ringtone request across the permission
     * dialogs and the system settings page. It holds the context-menu group (1, 2 or 3), and -1
     * means no request is pending. Each path that ends the request resets both fields to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * The playlist file that the PlaylistManager loads, expands into and saves for this podcast.
     */
    private static final String PLAYLIST_FILENAME = "Podcast_1626919778_eb81cc8ec7_playlist.json";
    /**
     * This podcast's cache file, merged into the shared cache by loadAndMerge and matched by name
     * on a LOADED broadcast.
     */
    private static final String AUDIO_CACHE_FILENAME = "Podcast_1626919778_eb81cc8ec7_cache.dat";

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;

    /**
     * True when the resource arrays call for expansion. It decides whether the refresh menu item
     * is kept, whether onStop saves the list and whether onRestart reloads it. It is kept in the
     * saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true and no explicit track is requested, track 0 plays once both the service and the
     * playlist exist; playbackConnection and refreshAdapter consume it.
     */
    private boolean autoPlayPending;

    private boolean retainingConfig;

    private int toolbarColor;
    /**
     * The refresh item whose action view showProgress expands. It is null until
     * onCreateOptionsMenu runs, or when the refresh item has been removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show progress made before the refresh menu item existed;
     * onCreateOptionsMenu replays it, and it is kept in the saved state.
     */
    private boolean progressVisible;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item. It is set from playlistExpandable in
     * onCreate and kept in the saved state.
     */
    private boolean refreshAction;
    /**
     * True while the track-info dialog (id 2) is open. The dialog's OK and cancel handlers clear
     * it, and a restored true value blocks the refresh-on-create load.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info description, read from the view in onSaveInstanceState and
     * applied by a posted scroll in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * These six strings fill the track-info dialog in onPrepareDialog. They are set by
     * applyTrackInfo and kept in the saved state, so the dialog reappears with the same text after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info lookup is running. It is written to the saved state only when non-null,
     * and a restored value tells onCreate that a lookup was in progress.
     */
    AudioItem pendingTrack;
    /**
     * The running info lookup task. Cancelling dialog 3 cancels it, onDestroy cancels it, and
     * applyTrackInfo and endTrackInfoLookup clear it.
     */
    TrackInfoTask loadTask;

    /**
     * Compared against an item's uri by isNewHtml; a live item whose uri equals this value skips
     * the stream lookup and shows only its own title.
     */
    volatile String lastBadHtml;

    /**
     * Last status text shown in the track title view, kept in the saved state and shown again in
     * onCreate.
     */
    private String statusText;
    private TextView trackTitleView;

    private TextView timeCurrentView;
    private SeekBar seekBar;

    private AdLoader trackInfoTask;

    private StreamType streamType = StreamType.STREAM;

    /**
     * One Toast is reused by setRepeatMode and setShuffleMode, so rapid mode changes replace the
     * text instead of queuing several toasts.
     */
    private Toast toast = null;

    private int dummyLevel = -536870913;
    private int dummyLevelAlt = -536870913;

    /**
     * These three flags gate context-menu groups 1, 2 and 3 in onContextItemSelected; while a flag
     * is false, selecting its group does nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * shareEnabled adds the share entry to every row's context menu and allows group 4;
     * shareIconEnabled keeps the share action in the toolbar with an icon, otherwise the item is
     * removed.
     */
    private boolean shareEnabled = true;
    private boolean shareIconEnabled = true;

    /**
     * Alternates on each progressBlinker tick to flip the current-time view between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * lookup tasks run on the main thread where dialogs and views can be touched.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1 for none. It is read only
     * on a fresh start and consumed once by playbackConnection or refreshAdapter.
     */
    private int autoPlayTrack = -1;

    /**
     * True only when the service is known and its playlist is the same as this one. onClick uses
     * it to send prev/next to the service, and AudioServiceReceiver uses it to drop broadcasts
     * about other lists.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null &&
                playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Runs one background pass over the playlist, comparing each cached entry with the file on
     * disk and with the player's state. It returns true when any entry was changed, and
     * onPostExecute then redraws every row. With a player bound it also stops stale playing
     * markers and writes the player's live state for its current item; without one, only the
     * downloaded and retained flags are reconciled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Object... objects) {
            // Reads the field once into a local, so onStop setting the field to null on the main
            // thread during the pass does not affect this run.
            final AudioCacheService audioCacheService = Podcast_1626919778_eb81cc8ec7.this.audioCacheService;
            Boolean result = false;
            if (playlist != null && audioCacheService != null) {
                // Queued entries start downloading only when automatic download is enabled.
                boolean autoDownload = NetworkState.isAutoDownloadEnabled();
                int playlistIndex;
                AudioItem playerItem;
                if (audioService != null) {
                    // Whether the player holds this list; when it does not, the state write for
                    // the player's item further down is skipped for every row.
                    boolean isMediaPlayerPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    playerItem = isMediaPlayerPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = playlist.size();
                    // isCancelled is checked before each row, so onStop's cancel(true) ends the
                    // loop at the next item.
                    for (playlistIndex = 0; playlistIndex < playlistSize && !isCancelled(); ++playlistIndex) {
                        AudioItem item = playlist.itemAt(playlistIndex);
                        if (item != null) {
                            String path = item.uri;
                            boolean sameAsPlayerItem = item.matches(playerItem);
                            if (audioCacheService.isInCache(path)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(path);
                                // A retained entry keeps its flag only while it has a non-empty
                                // file name whose path exists. Example: a retained episode whose
                                // file was removed from storage loses the flag, and the pass
                                // reports a change.
                                if (cacheItem.retained) {
                                    // Only keep the retained flag while the file exists on disk
                                    boolean fileDownloaded = audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!fileDownloaded) {
                                        audioCacheService.setRetained(path, false);
                                        result = true;
                                    }
                                } else {
                                    // A downloaded entry that is not retained becomes retained
                                    // when its file exists, and goes back to NONE when it does
                                    // not; either way the pass reports a change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileDownloaded = audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (fileDownloaded) {
                                            audioCacheService.setRetained(path, true);
                                        } else {
                                            audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued entry starts downloading only when the item is
                                // downloadable and not a live stream, with the same false argument
                                // that context-menu group 12 passes.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.stream.isLive()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!isMediaPlayerPlaylist || !sameAsPlayerItem)) {
                                    audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // Writes the player's live state onto its current row: playing gives
                            // STREAMING or PLAYING depending on isStreaming, paused gives PAUSED,
                            // and anything else gives NONE, which is not written.
                            if (isMediaPlayerPlaylist && sameAsPlayerItem) {
                                CacheItem.CacheState state = audioService.isPlaying() ?
                                        audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING :
                                        audioService.isPaused() ? CacheItem.CacheState.PAUSED : CacheItem.CacheState.NONE;
                                if (state != CacheItem.CacheState.NONE) {
                                    audioCacheService.setStatus(path, state);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no player bound, only the retained and downloaded reconciliation runs,
                    // since there is no player state to compare.
                    int playlistSize = playlist.size();
                    for (playlistIndex = 0; playlistIndex < playlistSize && !isCancelled(); ++playlistIndex) {
                        AudioItem item = playlist.itemAt(playlistIndex);
                        if (item != null) {
                            String path = item.uri;
                            if (audioCacheService.isInCache(path)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(path);
                                if (cacheItem.retained) {
                                    // Only keep the retained flag while the file exists on disk
                                    boolean fileDownloaded = audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!fileDownloaded) {
                                        audioCacheService.setRetained(path, false);
                                        result = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileDownloaded = audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (fileDownloaded) {
                                            audioCacheService.setRetained(path, true);
                                        } else {
                                            audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService tempCacheService = audioCacheService;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Runs on the main thread. A cancelled pass, or one that changed nothing, leaves the
            // list as it is.
            if (!isCancelled() && changed) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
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

    /**
     * Builds the PLAY intent for AudioService, carrying the track index, player type 2, the
     * playlist id when a list is given, the manager's action prefix and an optional title. It also
     * carries a PendingIntent for loading this podcast's playlist file, for the service to use.
     */
    private static Intent buildPlayIntent(Context context, Playlist thisPlaylist,
                                          int trackIndex, String overrideTitle) {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
        if (thisPlaylist != null) {
            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", thisPlaylist.id);
        }
        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1626919778_eb81cc8ec7_PlaylistManager.getActionPrefix());
        // A null or empty title adds no TITLE extra.
        if (overrideTitle != null && !overrideTitle.isEmpty()) {
            intent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", overrideTitle);
        }
        // Pending intent the service can use to load this playlist
        Intent loadIntent = Podcast_1626919778_eb81cc8ec7_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, IdGenerator.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Wraps the PLAY intent for download-and-play, under the request code the caller passes;
     * context-menu group 11 hands the result to the cache service as the intent to run after the
     * download.
     */
    static PendingIntent buildPendingPlayIntent(Context context, Playlist thisPlaylist,
                                                int trackIndex, String notificationTitle, int requestCode) {
        Intent intent = buildPlayIntent(context, thisPlaylist, trackIndex, notificationTitle);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Opens the episode screen for the tapped row; negative positions are ignored. The intent
     * carries only the index, so the playlist itself is handed over through the PlaylistManager's
     * setCurrentPlaylist.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast_1626919778_eb81cc8ec7_Episode.class);
            // CLEAR_TOP brings an existing episode activity forward, removing the activities above
            // it, instead of stacking a second one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            Podcast_1626919778_eb81cc8ec7_PlaylistManager.setCurrentPlaylist(playlist);
            // The launch is handed to AdManager wrapped in an IntentLauncher, rather than being
            // started here with startActivity.
            AdManager.attachInterstitial(this, new IntentLauncher(this, intent));
        }
    }

    /**
     * Builds a row's context menu. The item id is the row position and the group id names the
     * action (11 download and play, 12 download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop,
     * 18 rewind, 19 delete, 4 share), and onContextItemSelected reads both back.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.itemAt(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Without a bound cache service only the share entry can be added, because every other
        // entry depends on cache state.
        if (audioCacheService != null) {
            boolean isMediaPlayerPlaylist = (audioService != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()));
            // A row counts as the current song only when the player holds this list and the row is
            // the list's current index.
            boolean isCurrentSong = (isMediaPlayerPlaylist && playlist.isCurrent(position));

            // The first branch covers rows that can be played directly: no item, not downloadable,
            // local, or already cached. The second branch covers remote items that are not yet
            // cached.
            if (item == null || !item.isDownloadable() || item.isLocal() ||
                    audioCacheService.hasCachedFile(item.uri)) {
                AudioService.PlaybackState playbackState = playlist.playbackState;
                // Play is offered unless this exact row is the one currently playing.
                if (!isCurrentSong || playbackState != AudioService.PlaybackState.Playing) {
                    menu.add(15, position, 0, R.string.audio_context_menu_play);
                }
                if (isCurrentSong) {
                    if (playbackState == AudioService.PlaybackState.Playing ||
                            playbackState == AudioService.PlaybackState.Preparing) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }

                    // Rewind appears only when there is something to rewind: the player's position
                    // for the current row, or the cache's saved progress for any other row.
                    if (audioService != null) {
                        if (audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }

                if (item != null && audioCacheService.hasCachedFile(item.uri)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            } else {
                // Download entries need downloadMenuEnabled and a state that canDownload allows;
                // download-and-play is also hidden while the item is streaming.
                if (downloadMenuEnabled) {
                    if (canDownload(audioCacheService, item.uri)) {
                        if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }
                if (isDownloading(audioCacheService, item.uri)) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                if (streamSupported(audioCacheService, item.uri)) {
                    menu.add(14, position, 0, R.string.audio_context_menu_stream);
                }
                // audioService cannot be null here, because isCurrentSong requires
                // isMediaPlayerPlaylist, which already checked it.
                if (isCurrentSong && audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if (isCurrentSong && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    if (audioService != null) {
                        if (audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
            }
        }
        // Share is added for every valid row, whether or not the cache service is bound.
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Registers a new, empty list under the same key with the manager, then asks the manager to
     * EXPAND it from the four resource arrays and save it to PLAYLIST_FILENAME. The result arrives
     * as a PLAYLIST_EXPANDED broadcast, and progress is shown until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919778_eb81cc8ec7.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast_1626919778_eb81cc8ec7_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Podcast_1626919778_eb81cc8ec7/podcast_playlist_158";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getPlaylistOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.mivorio.dev805483.app912635.Podcast_1626919778_eb81cc8ec7_Episode";

        Playlist newPlaylist = builder.build();
        // The list is registered before the service is started, in the same way savePlaylist
        // registers the list before SAVE.
        Podcast_1626919778_eb81cc8ec7_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1626919778_eb81cc8ec7_track_files);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1626919778_eb81cc8ec7_track_titles);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1626919778_eb81cc8ec7_track_descriptions);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1626919778_eb81cc8ec7_track_types);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showProgress();
    }

    /**
     * The first call creates the adapter; later calls swap the playlist, and the cache service
     * when bound, into the existing adapter. It then restores the scroll position and, when the
     * service is bound, handles a pending autoplay.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter2(this, this,
                    this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast_1626919778_eb81cc8ec7));
        } else {
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheService(audioCacheService);
                }
            }
        }

        // Scrolls to the saved row after the adapter has the current list.
        restoreListIndex();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean thisPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay fires only when the service is still loading, or is paused on another
                // list, so a list already playing is not interrupted. Example: AutoPlayTrack 2
                // with the service playing another podcast plays nothing, but the request is still
                // cleared.
                if (audioService.isLoading() ||
                        (audioService.isPaused() && !thisPlaylistPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean thisPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isLoading() ||
                        (audioService.isPaused() && !thisPlaylistPlaying)) {
                    playTrack(0);
                }
            } else {
                // With no pending autoplay, autoPlayPending is left as it is and the method ends.
                return;
            }
            autoPlayPending = false;
        }
    }

    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode != null) {
            return shuffleMode;
        }

        if (playlist != null) {
            return playlist.shuffleMode;
        } else if (audioService != null) {
            return audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * getPreferences stores values under the activity's own class name. A missing value gives row
     * 0, the top of the list.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, along with the
     * playlist's playback state and current index. onPause and the refresh menu action call it.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    // commit writes synchronously, so the index is on disk before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1626919778_eb81cc8ec7_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int bodyBackgroundColor, int bodyTextColor) {
        // -1 is treated as "no color", keeping the toolbar color already set.
        if (bodyBackgroundColor != -1) {
            this.toolbarColor = bodyBackgroundColor;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the list view, restores saved fields, and reads the autoplay extra on a fresh start
     * only. It then either waits for the manager if it is already loading or expanding, starts a
     * load for an expandable list, or builds the fixed list at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1626919778_eb81cc8ec7_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes never alter its own size, so
        // it can skip re-measuring itself on each change.
        recyclerView.setHasFixedSize(true);

        layoutManager =
                new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean refreshList = false;

        // True when the activity is restored while a track-info lookup was running; together with
        // showingTrackInfo it blocks the refresh-on-create load.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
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
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The extra is read only on a fresh start, because autoPlayTrack is not kept in the saved
        // state and re-reading the intent after rotation would play the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is busy no second request is sent; its broadcast will deliver the
        // list. Only a fresh start recomputes the expandable flags, since a restore already has
        // them from the bundle.
        if (Podcast_1626919778_eb81cc8ec7_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1626919778_eb81cc8ec7_track_types,
                        R.array.Podcast_1626919778_eb81cc8ec7_track_files);
                refreshAction = playlistExpandable;
            }
            if (Podcast_1626919778_eb81cc8ec7_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1626919778_eb81cc8ec7_track_types,
                    R.array.Podcast_1626919778_eb81cc8ec7_track_files);
            if (playlistExpandable) {
                refreshAction = true;
                // A lookup or an open info dialog leaves refreshList false. Example: a fresh start
                // passes 24 * 3600 * 1000 = 86,400,000 ms, one day, which fits in an int; with the
                // dialog open it passes 0.
                refreshList = !showingTrackInfo && !gettingTrackInfo;
                startPlaylistLoad(refreshList ? 24 * 3600 * 1000 : 0);
            } else {
                // A list that is not expandable is built synchronously from the four resource
                // arrays, so the adapter gets it right away without any broadcast.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Podcast_1626919778_eb81cc8ec7/podcast_playlist_158";
                builder = builder.fromResources(this, R.array.Podcast_1626919778_eb81cc8ec7_track_files,
                        R.array.Podcast_1626919778_eb81cc8ec7_track_titles,
                        R.array.Podcast_1626919778_eb81cc8ec7_track_descriptions,
                        R.array.Podcast_1626919778_eb81cc8ec7_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getPlaylistOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.itemClassName = "com.mivorio.dev805483.app912635.Podcast_1626919778_eb81cc8ec7_Episode";
                playlist = builder.build();
                refreshAdapter();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Attaches the banner ad to the content layout; onDelayedAdLoad attaches it again later.
        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Asks the manager to LOAD PLAYLIST_FILENAME with the given maximum age. The manager answers
     * with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the receiver expand the list
     * instead.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919778_eb81cc8ec7.PlaylistManager.action.LOAD",
                null, Podcast_1626919778_eb81cc8ec7.this, Podcast_1626919778_eb81cc8ec7_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Saves the track-info state so the dialog and a running lookup survive recreation. The keys
     * must match those read in onCreate, including "LastBad7Html".
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrack);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog's scroll view, so the description reopens
        // where it was left.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressVisible);
        bundle.putBoolean("NeedRefreshAction", refreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Shows the share action as an icon, or removes it. Keeps refresh only when refreshAction is
     * set, and stores that item for showProgress, replaying a progress request made before the
     * menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareIconEnabled) {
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

        // The stored item is what showProgress and hideProgress expand and collapse.
        if (refreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressVisible) {
                showProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * goto_current_track is visible only when the player holds this list and the list has a
     * current index (not -1).
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoTrackItem = menu.findItem(R.id.goto_current_track);
        if (gotoTrackItem != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean mediaPlayerContentsAreThis = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.currentIndex();
                visible = mediaPlayerContentsAreThis && (currentIndex != -1);
            }
            gotoTrackItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Menu actions. Refresh saves the scroll row and then expands the list again. The shuffle
     * cases leave handled false, so super.onOptionsItemSelected also receives them, while the
     * repeat cases count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        Intent intent;

        switch (menuItem.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                saveListIndex();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.track("Podcast", "Refresh", "Podcast_1626919778_eb81cc8ec7");
                handled = true;
                break;
            case R.id.goto_current_track:
                boolean intentStarted = false;
                if (playlist != null && audioService != null) {
                    boolean thisPlaylistIsOnCard = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.currentIndex();
                    if (thisPlaylistIsOnCard && currentIndex != -1) {
                        intent = new Intent(this, Podcast_1626919778_eb81cc8ec7_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast_1626919778_eb81cc8ec7_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        intentStarted = true;
                    }
                }
                if (!intentStarted) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.share:
                String shareText = "";
                // The service's now-playing title and uri are used whatever list the service is
                // playing; only when it has nothing does the share text come from this list's
                // current row.
                if (audioService != null && audioService.hasNowPlaying()) {
                    String nowPlaying = audioService.getNowPlayingTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += nowPlayingItem.uri;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    AudioItem currentItem = playlist.currentItem();
                    shareText = describeItem(currentItem);
                }
                // When neither source gave any text, the share falls back to the module title in
                // the listening_to string.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getModuleTitle(this, moduleId));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Builds "title (album, artist, date) uri", dropping missing parts and their commas, and wraps
     * it in the listening_to string. Example: title "Ep 1", artist "Ann", a date and no album give
     * "Ep 1 (Ann, <short date>) uri". An empty title gives just the uri.
     */
    private String describeItem(final AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String date = item.releaseDate;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasDate = (date != null) && (date.length() > 0);
                if (hasAlbum || hasArtist || hasDate) {
                    String fileDesc = title + " (";
                    if (hasAlbum) {
                        fileDesc += album;
                        if (hasArtist) {
                            fileDesc += ", " + artist;
                        }
                        if (hasDate) {
                            // Dates are parsed by DateParser and formatted with FORMAT_SHOW_DATE
                            // and FORMAT_ABBREV_ALL, giving a short date in the device's locale.
                            Date record = DateParser.parse(date);
                            fileDesc += ", " +
                                    DateUtils.formatDateTime(this, record.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        fileDesc += artist;
                        if (hasDate) {
                            Date record = DateParser.parse(date);
                            fileDesc += ", " +
                                    DateUtils.formatDateTime(this, record.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        Date record = DateParser.parse(date);
                        fileDesc +=
                                DateUtils.formatDateTime(this, record.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE |
                                                DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title = fileDesc + ")";
                }
                // The title is non-empty at this point, so a space always separates it from the
                // uri.
                result = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Managed dialogs: id 2 is the track-info dialog and id 3 the progress dialog shown while info
     * is fetched. The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a later save no longer
                                // records the dialog as open.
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
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup and clears it;
                        // removeDialog makes showDialog(3) build a new dialog next time.
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;

                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * For dialog 2, fills the title and shows each other section (heading, line and text) only
     * when its value is non-empty, hiding it otherwise. For dialog 3, this is where the lookup
     * actually starts, using pendingTrack, each time the dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless the dialog is meant to be open and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String title = trackInfoTitle;
                    // A null or empty title shows the track_has_no_title string.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleTextView.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, once the description
                            // text has been measured; otherwise scrollTo would apply to an
                            // unmeasured view.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrack;
            if (item != null) {
                // Live streams use StreamInfoTask, unless the uri equals lastBadHtml, in which
                // case the item's own title is shown with an empty stream section.
                if (item.stream.isLive()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrack = item;
                        // The listener gets this activity and the item; it reports back through
                        // the static helpers showTrackInfo, endTrackInfoLookup,
                        // dropTrackInfoDialog and resetTrackInfoScroll.
                        StreamInfoTask.DownloadListener2 listener = new Podcast_1626919778_eb81cc8ec7$TrackInfoDownloadListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        loadTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        applyTrackInfo(item, TrackInfo2.none());
                    }
                } else {
                    pendingTrack = item;
                    TrackInfoListener listener = new Podcast_1626919778_eb81cc8ec7$TrackInfoLoadedListener(this, item);
                    // Bundled assets are read from a file descriptor by AssetInfoTask; any other
                    // uri is fetched by RemoteInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        loadTask = task;
                        try {
                            String assetPath = item.uri;
                            String folder = playlist.folder;
                            // Prefixes the playlist folder when it is set. Example: folder "ep"
                            // and uri "a.mp3" open "ep/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            // openFd throws an IOException for a missing or compressed asset. That
                            // case ends with the item's own title and description, and no task
                            // running.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            loadTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Podcast_1626919778_eb81cc8ec7$TrackInfoFallbackRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        loadTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, an error runnable is posted instead of starting a lookup.
                if (handler != null) {
                    handler.post(new Podcast_1626919778_eb81cc8ec7$TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Clears the lookup state at once on the calling thread, then, on the main thread, removes the
     * progress dialog, fills the info fields and shows dialog 2. Artist, album and year are always
     * cleared, so those sections stay hidden.
     */
    private void applyTrackInfo(final AudioItem item, final TrackInfo2 info) {
        loadTask = null;
        pendingTrack = null;
        // Fill in and show the track info dialog on the main thread
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);
                    // With no info, only the item's title is shown and the stream section stays
                    // hidden.
                    if (info == null || info == TrackInfo2.none()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty stream description is placed after the title with a blank
                        // line between them.
                        trackInfoTitle = info.getDescription().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getDescription() : item.title;
                        String statusString = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String listeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
                        // The stream section has five lines: online status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate.
                        trackInfoShoutcast = statusString + lineSeparator + listeners + lineSeparator + peakListeners + lineSeparator + maxListeners + lineSeparator + bitrate;
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh result opens the description at the top rather than at a restored
                    // offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // The steps the track-info files ($TrackInfoDownloadListener, $TrackInfoLoadedListener, $TrackInfoFallbackRunnable) take around filling the fields, under the names
    // they call.

    static void showTrackInfo(Podcast_1626919778_eb81cc8ec7 outer, AudioItem item, TrackInfo2 info) {
        outer.applyTrackInfo(item, info);
    }

    // Clears the fetch state.
    static void endTrackInfoLookup(Podcast_1626919778_eb81cc8ec7 outer) {
        outer.loadTask = null;
        outer.pendingTrack = null;
    }

    // Drops an info dialog built for earlier fields, so showDialog builds it from the new ones.
    static void dropTrackInfoDialog(Podcast_1626919778_eb81cc8ec7 outer) {
        outer.removeDialog(2);
    }

    /**
     * Sets the description offset to 0 so the next dialog opens at the top.
     */
    static void resetTrackInfoScroll(Podcast_1626919778_eb81cc8ec7 outer) {
        outer.trackInfoScrollY = 0;
    }

    /**
     * False for null and for a uri equal to lastBadHtml; true otherwise.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Keeps the text for the saved state and looks the view up lazily. onStop and playTrack clear
     * the cached view, forcing a new lookup.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll row on every pause, so restoreListIndex finds it after recreation or a
        // reload.
        saveListIndex();
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * On return from the stopped state, an expandable list is refreshed from the manager's
     * recorded status: EXPANDED expands it again, and SAVED loads it with a one-day maximum age.
     * Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            // Resets AdManager's interstitial each time the screen returns with an expandable
            // list.
            AdManager.resetInterstitial();
            PlaylistStatus status =
                    Podcast_1626919778_eb81cc8ec7_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 3600 * 1000);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds the audio service and starts and binds the cache service, or reloads the cache files
     * when the cache service is already bound. Each receiver is registered only while its field is
     * null, so a second onStart without an onStop registers nothing twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Reads the player type preference on each start.
        streamType = PodcastPreferences.getPlayerType(this);
        if (!audioServiceBound && !audioServiceRequested) {
            audioServiceRequested = true;
            // The audio service is only bound here, not started; playTrack and onClick start it
            // with their own intents.
            Intent audioIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.START",
                    null, this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceRequested) {
            cacheServiceRequested = true;
            Intent cacheServiceIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            // Starting the cache service before binding it keeps it running after onStop unbinds,
            // so downloads can continue while this screen is gone.
            startService(cacheServiceIntent);
            bindService(cacheServiceIntent, cacheConnection,
                    Context.BIND_AUTO_CREATE |
                            Context.BIND_IMPORTANT);
        } else {
            if (cacheServiceBound && audioCacheService != null) {
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge(AUDIO_CACHE_FILENAME);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter audioCacheServiceFilter =
                    new IntentFilter("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED");
            audioCacheServiceFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheServiceFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheServiceFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED");
            audioCacheServiceFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED");
            audioCacheServiceFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED");
            audioCacheServiceFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");
            audioCacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, audioCacheServiceFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter =
                    new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter =
                    new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter =
                    new IntentFilter("com.mivorio.dev805483.app912635.Podcast_1626919778_eb81cc8ec7.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919778_eb81cc8ec7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919778_eb81cc8ec7.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919778_eb81cc8ec7.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919778_eb81cc8ec7.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
    }

    /**
     * Saves an expandable list, cancels the sync, unbinds both services and unregisters all
     * receivers, setting each field back to null so onStart registers them again. The cached views
     * are cleared and the progress indicator is hidden.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save an expandable playlist unless the manager is already saving or expanding it
        if (playlistExpandable &&
                !Podcast_1626919778_eb81cc8ec7_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound) {
            unbindService(playbackConnection);
            audioServiceBound = false;
            audioServiceRequested = false;
        }

        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setAdLoader(null);
        }
        // The cache is saved with the service reference before that reference is set to null a few
        // lines below.
        AudioCacheService.saveCache(this, audioCacheService);
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceRequested = false;
            audioCacheService = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideProgress();
    }

    @Override
    public void onDestroy() {
        // Cancels a running lookup so it cannot post into a destroyed activity, and drops the
        // service reference that onStop kept.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Transport buttons. Play hands this list to the service and starts it at the list's current
     * index, or 0 without a list. Pause and stop act on whatever the service plays. Prev and next
     * go to the service when it plays this list; otherwise they only move this list's current
     * index. Shuffle toggles and repeat cycles.
     */
    @Override
    public void onClick(final View view) {

        if (view == null) {
            return;
        }

        int controlId = view.getId();
        if (controlId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent audioIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.currentIndex() : 0;
                audioIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
                audioIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
                startService(audioIntent);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.track("Podcast", "Play", "Podcast_1626919778_eb81cc8ec7");
            }
        } else if (controlId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (controlId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (controlId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(prevIntent);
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
        } else if (controlId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(nextIntent);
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
        } else if (controlId == R.id.indicator_shuffle) {
            // Without a playlist, the current order is taken from getPlaylistOrder.
            if (((playlist != null) ? playlist.shuffleMode : getPlaylistOrder()) == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                String message = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(shuffleMode, message);
            } else {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                String message = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(shuffleMode, message);
            }
        } else if (controlId == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // the new mode.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    String message = getString(R.string.repeating_current_song);
                    setRepeatMode(repeatMode, message);
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(repeatMode, message);
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(repeatMode, message);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id is the row index set in onCreateContextMenu and the group id is the action, with
     * -1 and unknown groups passed to super. Every handled group returns true, even when its
     * checks stop it from doing anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem inputItem) {
        int trackIndex = inputItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(inputItem);
        }
        int groupId = inputItem.getGroupId();
        int currentIndex;
        Intent intent;
        AudioItem item;
        switch (groupId) {
            case 1:
                // Groups 1 to 3 go through a chain: the write-settings page when needed (result
                // code 50 in onActivityResult), then the storage permission, then setAsRingtone.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(1, trackIndex);
                    } else {
                        handleWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, trackIndex);
                    } else {
                        handleWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, trackIndex);
                    } else {
                        handleWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        item = playlist.itemAt(trackIndex);
                        if (item != null) {
                            String shareText = describeItem(item);
                            // Used when describeItem returns an empty string: the module title in
                            // the listening_to string is shared instead.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppUtils.getModuleTitle(this, moduleId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6:

                if (playlist == null) {
                    break;
                }
                item = playlist.itemAt(trackIndex);
                if (item == null) {
                    break;
                }
                // pendingTrack must be set before showDialog(3), because onPrepareDialog reads it
                // to start the lookup.
                pendingTrack = item;
                showDialog(3);
                break;

            case 11:
                if (playlist == null) {
                    break;
                }
                item = playlist.itemAt(trackIndex);
                if (item == null || !item.isDownloadable() || item.stream.isLive()) {
                    break;
                }
                // A fresh request code per download keeps each play PendingIntent distinct, so
                // several queued download-and-play requests do not replace one another.
                int requestCode = IdGenerator.next();
                String notificationTitle = item.title;
                PendingIntent playPendingIntent =
                        buildPendingPlayIntent(Podcast_1626919778_eb81cc8ec7.this,
                                playlist, trackIndex, notificationTitle,
                                requestCode);
                if (playPendingIntent != null) {
                    // With the cache service bound, it is called directly. Otherwise the same
                    // request is sent as a DOWNLOAD intent carrying FROM_URI, AUTOPLAY true and
                    // the play intent to run afterwards.
                    if (audioCacheService != null) {
                        audioCacheService.downloadWithOptions(item.uri, false, true, playPendingIntent);
                    } else {
                        Intent downloadIntent = new Intent(
                                "com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT",
                                playPendingIntent);
                        startService(downloadIntent);
                    }
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.track("Podcast", "Play", "Podcast_1626919778_eb81cc8ec7");
                } else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
                break;
            case 12:
                if (playlist == null) {
                    break;
                }
                item = playlist.itemAt(trackIndex);
                if (item == null || !item.isDownloadable() || item.stream.isLive()) {
                    break;
                }
                if (audioCacheService != null) {
                    audioCacheService.download(item.uri, false);
                } else {
                    intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", item.uri);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;

            case 13:
                if (playlist == null || audioCacheService == null) {
                    break;
                }
                item = playlist.itemAt(trackIndex);
                if (item != null) {
                    audioCacheService.cancelDownload(item.uri);
                }
                break;

            case 15:
            // Stream and play both go through playTrack; it passes only the track index and saved
            // progress to the service.
            case 14:
                playTrack(trackIndex);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.track("Podcast", "Play", "Podcast_1626919778_eb81cc8ec7");
                break;

            case 16:
                if (audioService == null || playlist == null) {
                    break;
                }
                currentIndex = trackIndex;
                // Pause acts only when the chosen row is the service's current row of this list;
                // otherwise nothing is sent.
                if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrent(currentIndex)) {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                if (audioService == null || playlist == null) {
                    break;
                }
                currentIndex = trackIndex;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrent(currentIndex)) {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 18:
                if (audioService == null || playlist == null) {
                    break;
                }
                currentIndex = trackIndex;
                // For the current row, the player seeks to 0 and the saved progress is reset. For
                // any other row only the saved progress is reset, so the next playTrack sends
                // SEEK_TO 0. With no cache service and no current row there is nothing to redraw.
                boolean needToRefresh = true;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrent(currentIndex)) {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.fileAt(currentIndex), 0);
                    }
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress2(playlist.fileAt(currentIndex), 0);
                } else {
                    needToRefresh = false;
                }
                if (!needToRefresh) {
                    break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                break;

            case 19:
                if (playlist == null) {
                    break;
                }
                item = playlist.itemAt(trackIndex);
                if (item == null) {
                    break;
                }
                // Deletes through the bound service or through a DELETE intent; the DELETED
                // broadcast that follows shows a toast when the file belongs to this list.
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(item.uri);
                } else {
                    intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", item.uri);
                    startService(intent);
                }
                break;

            default:
                return super.onContextItemSelected(inputItem);
        }

        return true;
    }

    /**
     * Records the pending request. When storage permission is missing it either shows an
     * explanation first or asks at once, and the answer arrives in onRequestPermissionsResult.
     * When permission is held, the group is mapped to a ringtone type (1 to 1, 2 to 2, 3 to 4) and
     * the request is cleared.
     */
    private void handleStoragePermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.
                checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored permissionRequestCode, which equals the group
                                // because it was set on entry, so onRequestPermissionsResult can
                                // tell the three groups apart.
                                ActivityCompat.requestPermissions(Podcast_1626919778_eb81cc8ec7.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, listener, onCancelListener);
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            return;
        }
        switch (requestCode) {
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
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Applies the same group-to-type mapping using the stored track index. A denial, or empty
     * result arrays, does nothing, and the pending request is cleared for every code, including
     * those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 1);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 2);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Group 3 (alarm) maps to ringtone type 4, as in handleStoragePermission.
                    setAsRingtone(pendingTrackIndex, 4);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Registers the current list with the manager and then asks it to SAVE to PLAYLIST_FILENAME;
     * the PLAYLIST_SAVED broadcast that follows needs no action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919778_eb81cc8ec7.PlaylistManager.action.SAVE",
                null, this, Podcast_1626919778_eb81cc8ec7_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast_1626919778_eb81cc8ec7_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise remembers the request
     * so onCreateOptionsMenu can replay it.
     */
    private void showProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressVisible = false;
        } else {
            progressVisible = true;
        }
    }

    /**
     * Always clears the remembered request, so a later menu creation does not show progress again.
     */
    private void hideProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressVisible = false;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only media and every other state return false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
     * false. setAsRingtone uses this to refuse type 1 on such devices.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Starts a new sync after a LOADED broadcast for either cache file, replacing the field that
     * onStop cancels.
     */
    private void loadCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * Below API 23 (M), writing system settings needs no runtime grant, so the check passes.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Records the pending request and asks the user first; the positive button opens the system
     * write-settings page for this package with request code 50, and either negative choice clears
     * the request.
     */
    private void handleWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // The result comes back in onActivityResult after the settings page closes
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri opens this app's own entry on the write-settings page.
                        intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, listener, onCancelListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings page returns no useful result code, so canWrite is checked again. When it
        // is granted, the stored request continues to the storage step; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    handleStoragePermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stream is offered unless the item is STREAMING, DOWNLOADING, DOWNLOADED or PLAYING. Example:
     * a QUEUED item still offers stream.
     */
    private boolean streamSupported(AudioCacheService service, String path) {
        CacheItem.CacheState state = service.getStatus(path);
        return (state != CacheItem.CacheState.STREAMING &&
                state != CacheItem.CacheState.DOWNLOADING &&
                state != CacheItem.CacheState.DOWNLOADED &&
                state != CacheItem.CacheState.PLAYING);
    }

    /**
     * Download is allowed unless the item is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING; a
     * STREAMING item may still be downloaded, though onCreateContextMenu hides download-and-play
     * for it.
     */
    private boolean canDownload(AudioCacheService service, String path) {
        CacheItem.CacheState state = service.getStatus(path);
        return (state != CacheItem.CacheState.QUEUED &&
                state != CacheItem.CacheState.DOWNLOADING &&
                state != CacheItem.CacheState.DOWNLOADED &&
                state != CacheItem.CacheState.PLAYING);
    }

    private boolean isDownloading(AudioCacheService service, String path) {
        CacheItem.CacheState state = service.getStatus(path);
        return (state == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Sets the list's current index even when no service is bound. With an item from the adapter
     * and a service, it hands over the list, enables autoplay and sends PLAY with the index and
     * the saved position, then binds if not bound yet.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            // The item comes from the adapter, so without an adapter nothing is played, although
            // the index has already moved.
            item = adapter.getItem(trackIndex);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            audioIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                // Resume from the position remembered by the cache
                int progress = audioCacheService.getProgress(item.uri);
                // Any saved progress of 0 or more is passed as SEEK_TO; after a rewind from the
                // context menu that value is 0, so playback starts from the beginning.
                if (progress >= 0) {
                    audioIntent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", progress);
                }
            }
            startService(audioIntent);
            trackTitleView = null;
            // Binding with the same intent lets playbackConnection reconcile the list once the
            // connection is made.
            if (!audioServiceBound) {
                audioServiceRequested = true;
                bindService(audioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Looks the view up lazily, like setStatusText; a layout without time_current makes this do
     * nothing.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Applies the mode to the service and to this list and stores its name under REPEAT_MODE. A
     * toast is shown only for a non-empty message; the menu items pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev805483.app912635.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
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
    }

    /**
     * Applies the mode to this list and to the service's list; turning shuffle on makes a new play
     * order. A null or empty message changes the mode without a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        // Skipped when the service holds this same object, so the list is not shuffled twice.
        if (servicePlaylist != null && servicePlaylist != playlist) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                servicePlaylist.shuffle();
            }
        }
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
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * phone service for type 1. It then sends the item, the playlist folder and the type to
     * SetRingtoneService. Each failure shows a toast, most of them naming the ringtone type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex)
                        ? playlist.itemAt(trackIndex) : null;
                if (item != null) {
                    if (!item.stream.isLive()) {
                        if (hasPhoneService() || ringtoneType != 1) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String ringtoneTypeName = ringtoneTypeName(ringtoneType);
                        String free = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
                        Toast.makeText(this, free, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneTypeName = ringtoneTypeName(ringtoneType);
            String free = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
            Toast.makeText(this, free, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only types 1, 2 and 4, the values the callers pass; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int resourceId = -1;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resourceId);
    }

    /**
     * Returns "podcast_event".
     */
    private static String analyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * LOADED and EXPANDED both take the manager's current list, set repeat to OFF and the order
     * from getPlaylistOrder, reconcile it with the service and refresh the adapter. LOADED also
     * saves the list and EXPANDED hides progress. NOT_LOADED starts an expansion, and an ERROR
     * with ERROR_EXPANDING hides progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.Podcast_1626919778_eb81cc8ec7.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old list, before it is replaced: true when the service
                // exists and holds either no list or the same list. Example: a service holding
                // nothing gives true, so it receives the new list.
                boolean needToSeek = !(audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                Playlist newPlaylist =
                        Podcast_1626919778_eb81cc8ec7_PlaylistManager.getCurrentPlaylist();
                // A null list from the manager leaves the screen unchanged.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromService(playlist);
                    refreshAdapter();
                    // Saving right after a load records the repeat and order settings applied just
                    // above.
                    savePlaylist();
                    if (needToSeek) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev805483.app912635.Podcast_1626919778_eb81cc8ec7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            } else if ("com.mivorio.dev805483.app912635.Podcast_1626919778_eb81cc8ec7.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean needToSeek = !(audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                Playlist newPlaylist = Podcast_1626919778_eb81cc8ec7_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromService(playlist);
                    refreshAdapter();
                    if (needToSeek) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideProgress();
            } else if ("com.mivorio.dev805483.app912635.Podcast_1626919778_eb81cc8ec7.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.Podcast_1626919778_eb81cc8ec7.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String strStatus = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                if (strStatus == null) {
                    return;
                }
                // The STATUS extra must be an exact PlaylistStatus constant name; valueOf throws
                // IllegalArgumentException for any other value.
                PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
                switch (status) {
                    case ERROR_EXPANDING:
                        hideProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Hands a newly loaded list to the service. When the service holds a different object for the
     * same playlist, its current track is carried over. When it holds an unrelated list, nothing
     * changes. Both callers have already stored the new list in playlist, so the sameAs check
     * compares with it.
     */
    private void setPlaylistFromService(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.ensureLoaded();
            if (!servicePlaylist.sameAs((Object) playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    // Service is using something other than the newly loaded playlist, so leave it alone
                    return;
                }
                // Carry the service's current track over to the new list
                int newPlaylistIndex = servicePlaylist.currentIndex();
                // Keeps the service list's index when its item is still the player's current item.
                // Otherwise it searches the new list by item, then by file uri. Example: not found
                // by either gives -1, which fails isValidIndex and leaves the new list's index as
                // it was.
                if (newPlaylistIndex == -1 ||
                        !AudioItem.isSameItem(servicePlaylist.itemAt(newPlaylistIndex),
                                audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        newPlaylistIndex = newPlaylist.indexOf(currentItem);
                        if (newPlaylistIndex == -1) {
                            newPlaylistIndex = newPlaylist.indexOfFile(currentItem.uri);
                        }
                    } else {
                        newPlaylistIndex = -1;
                    }
                }
                if (newPlaylist.isValidIndex(newPlaylistIndex)) {
                    newPlaylist.setCurrentIndex(newPlaylistIndex);
                }
            }
            // Copies the player's playback state, so the rows and the context menu show whether
            // the current track is playing.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 2;
    }

    /**
     * STATUS_CHANGE redraws the rows. DELETED shows a toast only when the file belongs to this
     * list. LOADED for either cache file starts a new sync and redraws. ERROR shows a non-empty
     * message as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfFile(fromUri);
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    int fileIndex = playlist != null ? playlist.indexOfFile(fromUri) : -1;
                    if (fileIndex != -1) {
                        Toast.makeText(Podcast_1626919778_eb81cc8ec7.this,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED".equals(action)) {
                String name = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
                if (name != null) {
                    if (name.equals("audio_cache.dat") ||
                            name.equals(AUDIO_CACHE_FILENAME)) {
                        loadCacheSync();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    Toast.makeText(Podcast_1626919778_eb81cc8ec7.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Drops every broadcast unless the service plays this list. STATE_CHANGED redraws the rows,
     * POSITION_CHANGED moves the seek bar and time text when a seek bar exists, and ERROR shows
     * the message as status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                int type = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                if (error != null) {
                    setStatusText(error);
                }
            }
        }
    }

    /**
     * Shows the service's position on the seek bar and reschedules itself every 1000 ms while
     * playing; a position of -1 shows "0:00". It stops when playback stops or when there is no
     * seek bar or service.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible, using blinkVisible.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Attaches the banner again once a delayed ad load is ready, into the same layout that
     * onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
}
