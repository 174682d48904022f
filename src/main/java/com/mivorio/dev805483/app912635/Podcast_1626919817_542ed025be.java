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
 * refreshAdapter passes the activity three times to the PlaylistAdapter2 constructor, so the
 * adapter's row-click, context-menu and ad callbacks all come back to this instance.
 */
public class Podcast_1626919817_542ed025be extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter2.AdLoadListener,
        PlaylistAdapter2.AdStateListener {

    /**
     * Listens for SetRingtoneService results on the local broadcast manager. onStart registers it
     * and onStop unregisters it, so results that arrive while the screen is stopped are not
     * received.
     */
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
     * Receives the answers to the LOAD, EXPAND and SAVE intents sent by requestPlaylistLoad,
     * expandPlaylist and savePlaylist. The manager hands the list over through its static current
     * playlist, not through the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.Podcast_1626919817_542ed025be.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // resetPlaylist is evaluated against the old mPlaylist before it is replaced. It
                // is true only when the service has no list or is playing this same list, so a
                // service that is busy with another playlist is not given this one.
                boolean resetPlaylist = mAudioService != null && (mAudioService.getPlaylist() == null || mAudioService.getPlaylist().isSamePlaylist(mPlaylist));
                // The modes are read before the new list is taken so that they can be copied onto
                // it. A loaded list therefore keeps the repeat mode stored in preferences rather
                // than the one saved in the file.
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A null current playlist leaves mPlaylist, the adapter and the service untouched.
                Playlist playlist = Podcast_1626919817_542ed025be_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    mPlaylist = playlist;
                    mPlaylist.repeatMode = mode;
                    mPlaylist.shuffleMode = shuffleMode;

                    // syncPlaylistToService must run before refreshAdapter. It carries the
                    // service's current track and playback state into the new list, and the
                    // adapter then draws rows that already have the right current index.
                    syncPlaylistToService(mPlaylist);
                    refreshAdapter();

                    // Only the LOADED branch writes the list back. expandPlaylist asks the manager
                    // to save after expanding, so the EXPANDED branch below has no save of its
                    // own.
                    savePlaylist();

                    // The second setPlaylist call is made only when resetPlaylist holds. Player
                    // type 2 is the same value that every play intent built in this class carries.
                    if (resetPlaylist) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.playerTypeId = 2;
                    }

                    // Re-running onPrepareOptionsMenu makes the visibility of goto_current_track
                    // follow the new list.
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev805483.app912635.Podcast_1626919817_542ed025be.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that nothing was loaded, an expand from the resource
                // arrays is requested instead; expandPlaylist also starts the refresh spinner.
                expandPlaylist();
            } else if ("com.mivorio.dev805483.app912635.Podcast_1626919817_542ed025be.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the LOADED branch, without the save.
                boolean resetPlaylist = mAudioService != null && (mAudioService.getPlaylist() == null || mAudioService.getPlaylist().isSamePlaylist(mPlaylist));
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Podcast_1626919817_542ed025be_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    mPlaylist = playlist;
                    mPlaylist.repeatMode = mode;
                    mPlaylist.shuffleMode = shuffleMode;

                    syncPlaylistToService(mPlaylist);
                    refreshAdapter();

                    if (resetPlaylist) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.playerTypeId = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                // The spinner is stopped even when the manager gives back a null list, so every
                // EXPANDED broadcast ends the spinner that expandPlaylist started.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev805483.app912635.Podcast_1626919817_542ed025be.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.Podcast_1626919817_542ed025be.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is an enum constant name. An unknown name makes
                // PlaylistStatus.valueOf throw IllegalArgumentException, and a missing extra skips
                // the switch.
                String statusName = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        // Only ERROR_EXPANDING stops the refresh spinner; any other error status
                        // leaves the spinner as it is.
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to AudioCacheService broadcasts. Every branch that changes the rows calls
     * notifyDataSetChanged on the whole adapter, because the broadcasts do not say which row
     * changed.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String sourceUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (sourceUri != null && sourceUri.length() > 0 && mPlaylist != null) {
                    mPlaylist.indexOfUri(sourceUri);
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED".equals(action)) {
                String sourceUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                // The toast appears only when the deleted URI belongs to this playlist; indexOfUri
                // returns -1 for a URI that is not in it.
                if (sourceUri != null && sourceUri.length() > 0 && mPlaylist != null && mPlaylist.indexOfUri(sourceUri) != -1) {
                    Toast.makeText(Podcast_1626919817_542ed025be.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
                // Only the two cache files this screen uses trigger a new sync: the index selected
                // in onStart and cacheConnection, and the per-screen file merged into it. A fresh
                // pass then reconciles entry states with the loaded index.
                if (filename != null && (filename.equals(CACHE_FILENAME) || filename.equals(AUDIO_CACHE_FILENAME))) {
                    startCacheSync();

                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                // A null or empty message shows no toast.
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast_1626919817_542ed025be.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts onto the rows, the seek bar and the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every action is ignored unless the service is playing this screen's playlist, so
            // broadcasts about another list never redraw these rows or touch the seek bar.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                int type = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                if (mSeekBar != null) {
                    // The position extra is in milliseconds and defaults to 0. A null mSeekBar
                    // skips both the bar and the time text.
                    int msecs = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    mSeekBar.setProgress(msecs);
                    setTimeText(TimeFormatter.formatMillis(msecs));
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                // An error message replaces the track title text through setStatusText, which also
                // keeps it for onSaveInstanceState.
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Runs on a background thread and reads mPlaylist and mAudioService directly, audioCacheService
     * once. Each loop checks isCancelled() per item, so the cancel(true) in onStop ends the pass
     * early. Returns a Boolean that is true when any cache entry was changed.
     */
    final class CacheSyncTask extends AsyncTask {

        public CacheSyncTask() {
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Two loops share the same pinned and downloaded checks. The first runs when the audio
         * service is bound and also corrects PLAYING, STREAMING and PAUSED marks against the
         * current track; the second runs without the service and only checks files.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            final AudioCacheService audioCacheService = Podcast_1626919817_542ed025be.this.audioCacheService;
            boolean changed = false;
            if (mPlaylist != null && audioCacheService != null) {
                // Network availability is sampled once per pass, and QUEUED entries are only sent
                // to download when it was true at that moment.
                boolean networkAvailable = NetworkState.isAvailable();
                if (mAudioService != null) {
                    // When the service is not playing this list, currentItem is AudioItem.empty(),
                    // so no row is treated as the current track and stale playing marks are set to
                    // STOPPED.
                    boolean currentIsInPlaylist = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
                    AudioItem currentItem = currentIsInPlaylist ? mAudioService.getCurrentItem() : AudioItem.empty();
                    // The size is taken once. The loop reads mPlaylist on this background thread
                    // while the UI thread may replace it.
                    int count = mPlaylist.size();
                    for (int i=0; i<count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = mPlaylist.getItem(i);
                        if (item != null) {
                            String sourceUri = item.uri;
                            boolean currentTrack = item.isSameItem(currentItem);
                            if (audioCacheService.isCached(sourceUri)) {
                                // this item is cached in some way
                                CacheItem cacheItem = audioCacheService.getCacheItem(sourceUri);
                                // A pinned entry is checked first. A pinned entry whose file is
                                // gone loses its pin, and the DOWNLOADED branch is not entered for
                                // it in this pass.
                                if (cacheItem.pinned) {
                                    // it was pinned, make sure it is still available
                                    boolean available = audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!available) {
                                        audioCacheService.setPinned(sourceUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // it was downloaded, make sure it is still available
                                    boolean available = audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    // A downloaded, unpinned entry is pinned when its file exists
                                    // and reset to NONE when it does not. Both cases count as a
                                    // change, so the adapter redraws once. On the next pass a
                                    // pinned entry with its file present produces no change.
                                    if (available) {
                                        audioCacheService.setPinned(sourceUri, true);
                                    } else {
                                        audioCacheService.setState(sourceUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED entry is only downloaded for remote, non-live items.
                                // Live streams and local items stay queued.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        // queue to download this item
                                        audioCacheService.download(item.uri, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // make sure cache playing state is set correctly
                                    if (!currentIsInPlaylist || !currentTrack) {
                                        audioCacheService.setState(sourceUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // This block sits outside the isCached check, so the current track is
                            // marked even when it had no cache entry. A stopped service changes
                            // nothing here.
                            if (currentIsInPlaylist && currentTrack) {
                                if (mAudioService.isPlaying()) {
                                    // isStreaming decides between STREAMING and PLAYING for the
                                    // same playing track, which the context menu uses to offer
                                    // stream or download entries.
                                    if (mAudioService.isStreaming()) {
                                        audioCacheService.setState(sourceUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setState(sourceUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (mAudioService.isPaused()) {
                                    audioCacheService.setState(sourceUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only file availability is checked; playing states
                    // are left for a pass that runs after the service connects.
                    int count = mPlaylist.size();
                    for (int i=0; i<count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = mPlaylist.getItem(i);
                        if (item != null) {
                            String sourceUri = item.uri;
                            if (audioCacheService.isCached(sourceUri)) {
                                // this item is cached in some way
                                CacheItem cacheItem = audioCacheService.getCacheItem(sourceUri);
                                if (cacheItem.pinned) {
                                    // it was pinned, make sure it is still available
                                    boolean available = audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!available) {
                                        audioCacheService.setPinned(sourceUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // it was downloaded, make sure it is still available
                                    boolean available = audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (available) {
                                        audioCacheService.setPinned(sourceUri, true);
                                    } else {
                                        audioCacheService.setState(sourceUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (mPlaylist != null) {
            }
            // The boolean is autoboxed, and onPostExecute casts it back.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object resultObject) {
            // After cancel(true) in onStop, isCancelled is true, so a pass that finished late does
            // not redraw a stopped screen. A pass with no change does not redraw either.
            Boolean changed = (Boolean)resultObject;
            if (!isCancelled() && changed && mRecyclerView != null) {
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Returned by getHandleCustomWindowColor to the base activity.
     */
    private static final boolean HANDLE_WINDOW_COLOR = false;
    /**
     * Preference keys that saveScrollPosition writes next to LIST_INDEX.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * Per-screen cache file merged into the shared index by loadAndMerge, both in cacheConnection
     * and on later onStart calls.
     */
    private static final String AUDIO_CACHE_FILENAME = "Podcast_1626919817_542ed025be_cache.dat";
    /**
     * Id given to every Playlist built here. isSamePlaylist checks throughout the class compare
     * this screen's list with the service's list.
     */
    private static final String PLAYLIST_ID = "Podcast_1626919817_542ed025be/podcast_playlist_167";
    /**
     * File that the manager loads from and saves to. It also goes into the load intent nested
     * inside each play intent.
     */
    private static final String PLAYLIST_FILENAME = "Podcast_1626919817_542ed025be_playlist.json";

    /**
     * Shared cache index chosen with selectFile before the per-screen file is merged. A LOADED
     * broadcast for either name starts a sync.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate.
     */
    private static final String PENDING_ITEM = "GettingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * Extra that carries the row index to the episode detail activity, from both a row click and
     * goto_current_track.
     */
    private static final String TRACK_INDEX = "TRACK_INDEX";
    /**
     * Key for the repeat mode enum name. It lives in a preferences file shared by getRepeatMode
     * and setRepeatMode rather than in this activity's own preferences.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Request code for the write-settings screen. It differs from the permission request codes 1
     * to 3, so onActivityResult can tell them apart.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Launch extras. onCreate reads them only when there is no saved state, so a recreated screen
     * does not start auto-play again.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION = "fromNotification";
    /**
     * When false, the context menu for a remote, not-yet-downloaded item offers no download
     * entries.
     */
    private static boolean showDownloadItems = true;
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
    /**
     * Names of the parent activity classes, read from a resource array for the base activity.
     */
    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Passed to AppUtils.getAppName as the fallback when a share message has no track text.
     */
    int defaultName = -1;
    /**
     * Only a title color other than -1 replaces the stored value.
     */
    private int toolbarColor;

    /**
     * Last text put in the title line. It is saved across recreation and shown again in onCreate.
     */
    private String statusText;

    /**
     * A null receiver means it is not registered. onStart registers only the null ones and onStop
     * unregisters and nulls them, so none is registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastMgr;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set by audioConnection and cleared only in onDestroy, so it can still refer to the service
     * after onStop unbinds.
     */
    private AudioService mAudioService;
    private AudioCacheService audioCacheService;
    /**
     * cacheStartRequested is set when the bind is sent and cacheBound when it connects. Together
     * they keep onStart from binding a second time while a connection is pending.
     */
    private boolean cacheBound;
    private boolean cacheStartRequested;

    /**
     * -1 means no pending request. A ringtone request keeps the menu group (1 to 3) and the row
     * here while the permission dialogs or the settings screen are open, and every path clears
     * both fields when it ends.
     */
    private int requestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;

    private SeekBar mSeekBar;
    private TextView mTextTitle;
    private TextView mTimeCurrent;
    private Toast mToast = null;
    private int savedSeekPosition = -536870913;
    private int savedDuration = -536870913;

    /**
     * Latest sync pass, the one onStop cancels.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Last URI whose stream info failed. isNewHtml compares against it so that the same stream is
     * not queried again, and it survives recreation through the bundle.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is showing. onPrepareDialog fills the dialog only when it is set,
     * and onCreate asks for a fresh playlist load when it was restored as true.
     */
    boolean showingTrackInfo;

    /**
     * audioServiceStarted marks a bind that has been sent but not yet connected, so onStart and
     * playTrack do not bind again; onStop resets both flags.
     */
    private boolean audioServiceConnected = false;
    private boolean audioServiceStarted = false;
    /**
     * These gate the ringtone, notification and alarm cases in onContextItemSelected; when a flag
     * is false the case only reports the item as handled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Flipped on each timeBlinker run, so consecutive runs alternate the visibility of the time
     * text.
     */
    private boolean timeTextVisible = false;

    /**
     * Null until onCreateOptionsMenu finds the refresh item. startRefreshSpinner then sets
     * startProgressWhenReady instead, and the menu starts the spinner once it exists.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private boolean retainedInstance;
    /**
     * autoPlayTrack is a row index from the launch intent, and -1 means none. It is consumed by
     * whichever of refreshAdapter or audioConnection first sees both the list and the service.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    private int mDisplayRotation = -1;

    /**
     * The request code keeps each PendingIntent distinct: PendingIntents with the same code and an
     * equal intent are shared, so the context menu passes a new id from IdGenerator for every
     * download-and-play.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
    }

    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        // The intent targets AudioService directly with the PLAY action, track index and player
        // type 2. The playlist id is added only when a list exists.
        Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1626919817_542ed025be_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
        }
        // A second PendingIntent, wrapping a manager load of PLAYLIST_FILENAME, travels inside the
        // play intent with its own fresh request code, so the receiving side can reload this
        // playlist.
        Intent loadIntent = Podcast_1626919817_542ed025be_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));
        return intent;
    }

    /**
     * Entered with a menu group of 1, 2 or 3 once settings can be written. Without storage
     * permission it shows a rationale or asks directly, and the answer arrives in
     * onRequestPermissionsResult under the same code. With permission it sets the tone at once and
     * clears the pending state.
     */
    private void requestRingtone(int type, int tracknum) {
        this.requestCode = type;
        this.pendingTrackIndex = tracknum;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both rationale buttons share this listener. Only the positive button
                        // goes on to the system request; the negative button or any other value
                        // drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast_1626919817_542ed025be.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Podcast_1626919817_542ed025be.this.requestCode = -1;
                                Podcast_1626919817_542ed025be.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing the rationale by back or by an outside touch drops the pending
                // request as well.
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface arg0) {
                        requestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionRationale(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Menu groups map to RingtoneManager types: 1 to TYPE_RINGTONE 1, 2 to
            // TYPE_NOTIFICATION 2, and 3 to TYPE_ALARM 4. Any other code sets nothing.
            switch (requestCode) {
                case 1:
                    setRingtone(pendingTrackIndex, 1);
                    break;
                case 2:
                    setRingtone(pendingTrackIndex, 2);
                    break;
                case 3:
                    setRingtone(pendingTrackIndex, 4);
                    break;
            }

            requestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The manager treats a saved list older than maxAgeMillis as stale. onCreate passes 0 to force
     * a reload when track info was showing or pending, and otherwise passes 60*60*24*1000 =
     * 86,400,000 ms, one day; onRestart also passes one day.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919817_542ed025be.PlaylistManager.action.LOAD", null, this, Podcast_1626919817_542ed025be_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Values shown by info dialog 2. They are saved in the bundle so an open dialog comes back
     * with the same text after recreation.
     */
    String mTrackInfoTitle;
    String mTrackInfoAlbum;
    String mTrackInfoArtist;
    String mTrackInfoYear;
    String mTrackInfoShoutcast;
    String mTrackInfoDescription;
    int mTrackInfoScrollY;
    private View mDialogView;
    /**
     * mPendingItem is the item whose info is being fetched and mPendingTask is the lookup running
     * for it. Both are cleared when the result is shown, when the lookup is cancelled and in
     * onDestroy.
     */
    AudioItem mPendingItem;
    TrackInfoTask mPendingTask;

    /**
     * The text is stored before the view lookup, so it is kept for the bundle even when the layout
     * has no title view yet. The view is looked up lazily because playTrack and onStop null it.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (mTextTitle == null) {
            mTextTitle = (TextView)findViewById(R.id.track_title);
        }
        if (mTextTitle != null) {
            mTextTitle.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (mTimeCurrent == null) {
            mTimeCurrent = (TextView)findViewById(R.id.time_current);
        }
        if (mTimeCurrent != null) {
            mTimeCurrent.setText(text);
        }
    }

    /**
     * Works only when the service is connected and the adapter has an item at the index; otherwise
     * the only effect is a move of the list's current index. The play intent carries the track
     * index and, when the cache has one, a saved position to resume from.
     */
    private void playTrack(int selectedTrack) {
        if (mPlaylist != null) {
            mPlaylist.setCurrentIndex(selectedTrack);
        }
        // The adapter exists only after refreshAdapter has run with a list. Before that, the item
        // is null and no play intent is sent.
        PlaylistAdapter2 adapter = (PlaylistAdapter2)mRecyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(selectedTrack) : null;
        if (item != null && mAudioService != null) {
            mAudioService.setPlaylist(mPlaylist);
            mAudioService.playerTypeId = 2;
            mAudioService.setUseCache(true);
            Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
            intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", selectedTrack);
            if (audioCacheService != null) {
                // A negative saved position adds no SEEK_TO extra. A rewind stores 0, which gives
                // SEEK_TO 0.
                int seek = audioCacheService.getSavedPosition(item.uri);
                if (seek >= 0) {
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", seek);
                }
            }
            startService(intent);
            // The title view reference is dropped so the next setStatusText call looks the view up
            // again.
            mTextTitle = null;
            // mAudioService can still be set after an unexpected disconnect, so a bind is sent
            // again here when the connection flag is down.
            if (!audioServiceConnected) {
                audioServiceStarted = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * type is a RingtoneManager value, 1, 2 or 4. The checks run in order: external storage,
     * playlist, valid index, live stream, then telephony for ringtones only, and each failure
     * shows its own toast. Only when all pass is SetRingtoneService started with the item, the
     * audio folder and the type.
     */
    private void setRingtone(int i, int type) {
        if (isExternalStorageMounted()) {
            if (mPlaylist != null) {
                AudioItem item = null;
                if (mPlaylist.isValidIndex(i)) {
                    item = mPlaylist.getItem(i);
                }
                if (item != null) {
                    // A live stream cannot become a tone; getRingtoneLabel names the tone type in
                    // the message.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", mPlaylist.audioFolder);
                        intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A device that returns no TelephonyManager is treated as having a phone; only PHONE_TYPE_NONE
     * counts as none.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Any type other than 1, 2 or 4 throws, so callers must pass RingtoneManager constants, not
     * menu group numbers.
     */
    private String getRingtoneLabel(int type) {
        int labelRes;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: labelRes = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: labelRes = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: labelRes = R.string.alarm_sound; break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(labelRes);
    }

    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * A missing preference gives OFF. A stored name that matches no RepeatMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        String name = getSharedPreferences("com.mivorio.dev805483.app912635.SoundBoardActivity", MODE_PRIVATE)
                .getString(REPEAT_MODE, null);
        return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    /**
     * Builds share text from the item's title, the optional album, artist and parsed date, and the
     * URI. For example, title "Ep 1", album "Show", artist "Host", no date and uri "u" give "Ep 1
     * (Show, Host) u". An untitled item gives only its URI, and the result is always wrapped in
     * the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String msg = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String yearString = item.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = yearString != null && yearString.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            Date date = DateParser.parse(yearString);
                            title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            Date date = DateParser.parse(yearString);
                            title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(yearString);
                        title = title + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title = title + ")";
                }
                if (title.length() > 0) {
                    title = title + " ";
                }
                msg = title + item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    msg = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, msg);
    }

    /**
     * Before API 23 the system has no write-settings grant, so writing is always allowed; from API
     * 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean allow = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allow = Settings.System.canWrite(this);
        } else {
            allow = true;
        }
        return allow;
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers dismissal without a button.
     */
    private void showPermissionRationale(String rationale, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pending group and row are stored before the dialog opens. The positive button opens the
     * system write-settings screen for this package, and its result comes back to onActivityResult
     * under REQUEST_WRITE_SETTINGS, which resumes through requestRingtone.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        this.requestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Podcast_1626919817_542ed025be.this.requestCode = -1;
                        Podcast_1626919817_542ed025be.this.pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Podcast_1626919817_542ed025be.this.requestCode = -1;
                Podcast_1626919817_542ed025be.this.pendingTrackIndex = -1;
            }
        };
        showPermissionRationale(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * When the menu item does not exist yet, the start is deferred through startProgressWhenReady,
     * which onCreateOptionsMenu reads and which onSaveInstanceState keeps across recreation.
     */
    private void startRefreshSpinner() {
        boolean startWhenReady = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Clearing the flag keeps a deferred start from firing after the work that the spinner stood
     * for has ended.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Each call starts a new pass and replaces the stored reference, so onStop cancels only the
     * most recent pass. AsyncTask.execute runs passes one after another on a single background
     * thread.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The manager must exist before onStart registers the receivers on it.
        broadcastMgr = LocalBroadcastManager.getInstance(this);

        boolean gettingTrackItype = false;
        setToolbarTitle(R.string.Podcast_1626919817_542ed025be_activity_title);

        // The recycler gets its layout manager here but its adapter only in refreshAdapter, once a
        // playlist exists.
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            mPendingItem = (AudioItem)savedInstanceState.getParcelable(PENDING_ITEM);
            // A restored pending item means a track-info lookup was running when the screen was
            // destroyed, which later forces a fresh playlist load.
            gettingTrackItype = mPendingItem != null;
            mTrackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            mTrackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            mTrackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            mTrackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            mTrackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            mTrackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            mTrackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            gettingTrackItype = false;
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a rotation does not repeat auto-play.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            boolean fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }
        this.autoPlayPending = false;

        // While the manager is still loading or expanding, no new request is sent; the pending
        // result reaches PlaylistManagerReceiver after onStart registers it.
        if (!Podcast_1626919817_542ed025be_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable list is not built here. It is loaded through the manager, and the
            // refresh action is shown for it.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1626919817_542ed025be_track_types, R.array.Podcast_1626919817_542ed025be_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean expiredOrShowingTrackInfo = showingTrackInfo || gettingTrackItype;
                // Max age 0 forces a reload when track info was showing or being fetched;
                // otherwise a saved list up to one day old is accepted.
                requestPlaylistLoad(expiredOrShowingTrackInfo ? 0 : 60 * 60 * 24 * 1000L);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays with
                // manual sort order, the detail activity name and the stored modes, and it is
                // shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = PLAYLIST_ID;
                Playlist.PlaylistBuilder resourceBuilder = builder
                        .fromResources(this, R.array.Podcast_1626919817_542ed025be_track_files, R.array.Podcast_1626919817_542ed025be_track_titles, R.array.Podcast_1626919817_542ed025be_track_descriptions, R.array.Podcast_1626919817_542ed025be_track_types);
                resourceBuilder.sortMode = Playlist.SortMode.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.detailActivityClassName = "com.mivorio.dev805483.app912635.Podcast_1626919817_542ed025be_Episode";
                mPlaylist = resourceBuilder.build();

                refreshAdapter();
            }
        } else {
            // On a fresh start while the manager is busy, the expandable flag and the refresh
            // action are still computed so the menu shows the refresh item.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1626919817_542ed025be_track_types, R.array.Podcast_1626919817_542ed025be_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner is restarted only for an expand in progress; a plain load shows no
            // spinner.
            if (Podcast_1626919817_542ed025be_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, container);

        // The rotation is recorded when a default display exists; otherwise the field stays -1.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            mDisplayRotation = display.getRotation();
        }
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1626919817_542ed025be_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Connection to AudioCacheService. The binder exposes the service through its serviceRef
     * field.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // load cache index
            audioCacheService.selectFile(CACHE_FILENAME);
            audioCacheService.loadAndMerge(AUDIO_CACHE_FILENAME);

            // The audio service uses the cache only when it is playing this screen's list.
            if (mAudioService != null && mPlaylist != null && mPlaylist.isSamePlaylist(mAudioService.getPlaylist())) {
                mAudioService.setUseCache(true);
            }

            // The adapter receives the cache service as its AdLoader; the adapter is null if no
            // list has been shown yet.
            PlaylistAdapter2 adapter = (PlaylistAdapter2)mRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.setAdLoader(audioCacheService);
            }

            // Kick off a cache sync
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            adLoader = null;
            PlaylistAdapter2 adapter = (PlaylistAdapter2)mRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.setAdLoader((AdLoader)null);
            }
        }
    };

    /**
     * Only the write-settings screen is handled here. If writing is now allowed and a request is
     * pending, requestRingtone continues with the storage permission step; otherwise the pending
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (this.requestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtone(this.requestCode, this.pendingTrackIndex);
                }
            } else {
                this.requestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 are the menu groups that requestRingtone used as request codes, mapped to
     * RingtoneManager types 1, 2 and 4. An empty grantResults array, as when the request is
     * interrupted, or a denial sets nothing. The pending state is cleared after every result,
     * including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 4);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.requestCode = -1;
        this.pendingTrackIndex = -1;
    }


    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
        // -1 means no color was found, and the previous toolbar color is kept.
        if (titleColor != -1) {
            toolbarColor = titleColor;
        }
    }

    /**
     * Transport buttons. Play, pause and stop need the bound service and do nothing without it.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (mAudioService != null) {
                    // Play hands this list to the service and plays the list's current index, or 0
                    // when there is no list.
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.playerTypeId = 2;
                    Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
                    int selectedTrack = (this.mPlaylist != null) ? this.mPlaylist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", selectedTrack);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast_1626919817_542ed025be");
                }
            } else if (id == R.id.pause) {
                if (mAudioService != null) {
                    Intent intent = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (mAudioService != null) {
                    Intent intent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this list, the service changes track. Otherwise only
                // the local list's current index moves and the rows redraw, so the next play
                // starts from the new index.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(mAudioService.getPrevAction(), null, this, mAudioService.getClass());
                    startService(intent);
                } else if (mPlaylist != null) {
                    mPlaylist.previous();
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(mAudioService.getNextAction(), null, this, mAudioService.getClass());
                    startService(intent);
                } else if (mPlaylist != null) {
                    // MANUAL is the advance reason for a user-initiated next.
                    mPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The mode is read from the list when there is one. Any mode other than SEQUENTIAL
                // counts as on, so a tap turns it off.
                Playlist.ShuffleMode shuffle = mPlaylist != null ? mPlaylist.shuffleMode : getShuffleMode();
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffle = Playlist.ShuffleMode.SHUFFLE;
                    String msg = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(shuffle, msg);
                } else {
                    shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                    String msg = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(shuffle, msg);
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat cycle is OFF to ONE_TRACK to ALL_TRACKS and back to OFF. It starts
                // from the stored preference, not from mPlaylist.repeatMode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: mode = Playlist.RepeatMode.ONE_TRACK; setRepeatMode(mode, getString(R.string.repeating_current_song)); break;
                    case ONE_TRACK: mode = Playlist.RepeatMode.ALL_TRACKS; setRepeatMode(mode, getString(R.string.repeating_all_songs)); break;
                    case ALL_TRACKS: mode = Playlist.RepeatMode.OFF; setRepeatMode(mode, getString(R.string.repeat_is_off)); break;
                    default: break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; RecyclerView.NO_POSITION is -1.
        if (position < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast_1626919817_542ed025be_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(TRACK_INDEX, position);
        // The list is published through the manager's static current playlist so that the detail
        // screen can read the same instance; the launch then waits on AdManager's interstitial,
        // which receives the IntentLauncher.
        Podcast_1626919817_542ed025be_PlaylistManager.setCurrentPlaylist(this.mPlaylist);
        IntentLauncher launcher = new IntentLauncher(this, intent);
        AdManager.showInterstitial(this, launcher);
    }

    /**
     * Context-menu group ids. Groups 1 to 3 also serve as permission request codes, so their
     * values must stay apart from REQUEST_WRITE_SETTINGS and from the other groups.
     */
    private static final int AUDIO_GROUP_TRACK_INFO = 6;
    private static final int AUDIO_GROUP_RINGTONE = 1;
    private static final int AUDIO_GROUP_NOTIFICATION = 2;
    private static final int AUDIO_GROUP_ALARM = 3;
    private static final int AUDIO_GROUP_SHARE = 4;
    private static final int AUDIO_GROUP_CACHE_AND_STREAM = 11;
    private static final int AUDIO_GROUP_DOWNLOAD = 12;
    private static final int AUDIO_GROUP_STOP_DOWNLOAD = 13;
    private static final int AUDIO_GROUP_STREAM = 14;
    private static final int AUDIO_GROUP_PLAY_POD = 15;
    private static final int AUDIO_GROUP_PAUSE = 16;
    private static final int AUDIO_GROUP_STOP = 17;
    private static final int AUDIO_GROUP_REWIND = 18;
    private static final int AUDIO_GROUP_DELETE = 19;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // The item id is the row index that onCreateItemContextMenu passed to menu.add, and -1
        // goes to the base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group) {
            // Showing progress dialog 3 starts the lookup in onPrepareDialog, which reads
            // mPendingItem; that is why the item is stored before showDialog.
            case AUDIO_GROUP_TRACK_INFO: {
                AudioItem audioItem = null;
                if (mPlaylist != null) {
                    audioItem = mPlaylist.getItem(position);
                }
                if (audioItem != null) {
                    mPendingItem = audioItem;
                    showDialog(3);
                }
                handled = true;
                break;
            }

            // Only remote, non-live items are downloaded. A bound cache service is called
            // directly; otherwise a DOWNLOAD intent with autoplay extras starts the service.
            // Either way the fresh play PendingIntent is what plays the file once it is ready.
            case AUDIO_GROUP_CACHE_AND_STREAM: {
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int notifyCode = IdGenerator.nextId();
                        PendingIntent playIntent = createPlayPendingIntent(this, mPlaylist, position, audioItem.title, notifyCode);
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAndPlay(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Podcast", "Play", "Podcast_1626919817_542ed025be");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                handled = true;
                break;
            }

            // Plain download without autoplay, with the same remote, non-live rule and the same
            // direct-call or intent fallback.
            case AUDIO_GROUP_DOWNLOAD: {
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;
            }

            // Cancelling needs the bound service; without it the item is still reported as handled
            // and nothing happens.
            case AUDIO_GROUP_STOP_DOWNLOAD: {
                if (mPlaylist != null && audioCacheService != null) {
                    AudioItem audioItem = mPlaylist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                handled = true;
                break;
            }

            // Stream and play take the same path. playTrack chooses nothing by cache state; the
            // service decides from the item.
            case AUDIO_GROUP_STREAM:
            case AUDIO_GROUP_PLAY_POD: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast_1626919817_542ed025be");
                handled = true;
                break;
            }

            case AUDIO_GROUP_PAUSE: {
                // Pause and stop act only on the row that is the service's current track of this
                // list; any other row is ignored.
                boolean isCurrent = mAudioService != null && mPlaylist != null && mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(position);
                if (isCurrent) {
                    mAudioService.playerTypeId = 2;
                    mAudioService.setUseCache(true);
                    Intent intent = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            case AUDIO_GROUP_STOP: {
                boolean isCurrent = mAudioService != null && mPlaylist != null && mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(position);
                if (isCurrent) {
                    mAudioService.playerTypeId = 2;
                    mAudioService.setUseCache(true);
                    Intent intent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            // On the current track the player seeks to 0 and the saved position is reset. On any
            // other row only the saved position is reset, so the next playTrack sends SEEK_TO 0.
            case AUDIO_GROUP_REWIND: {
                if (mAudioService != null && mPlaylist != null) {
                    boolean isCurrent = mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(position);
                    if (isCurrent) {
                        mAudioService.playerTypeId = 2;
                        mAudioService.setUseCache(true);
                        mAudioService.seekTo(0);
                        if (audioCacheService != null) {
                            String sourceUri = mPlaylist.getUri(position);
                            audioCacheService.setSavedPosition(sourceUri, 0);
                        }
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else if (audioCacheService != null) {
                        String sourceUri = mPlaylist.getUri(position);
                        audioCacheService.setSavedPosition(sourceUri, 0);
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;
            }

            // Deletes the cached file through the bound service or, when unbound, through a DELETE
            // intent; the DELETED broadcast later shows a toast for rows in this list.
            case AUDIO_GROUP_DELETE: {
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;
            }

            // The write-settings grant is checked first. When settings cannot be written, the
            // request waits for the settings screen and resumes in onActivityResult.
            case AUDIO_GROUP_RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtone(AUDIO_GROUP_RINGTONE, position);
                    } else {
                        requestWriteSettings(AUDIO_GROUP_RINGTONE, position);
                    }
                }
                handled = true;
                break;
            }

            case AUDIO_GROUP_NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtone(AUDIO_GROUP_NOTIFICATION, position);
                    } else {
                        requestWriteSettings(AUDIO_GROUP_NOTIFICATION, position);
                    }
                }
                handled = true;
                break;
            }

            case AUDIO_GROUP_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtone(AUDIO_GROUP_ALARM, position);
                    } else {
                        requestWriteSettings(AUDIO_GROUP_ALARM, position);
                    }
                }
                handled = true;
                break;
            }

            case AUDIO_GROUP_SHARE: {
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(position);
                        if (audioItem != null) {
                            // describeTrack always returns the listening_to string, so the
                            // fallback applies only if that resource itself yields empty text.
                            String message = describeTrack(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppUtils.getAppName(this, defaultName));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            int resId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        int resId = R.string.error_no_playlist;
                        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                handled = true;
                break;
            }

            // Group ids not listed here go to the base class.
            default: {
                handled = super.onContextItemSelected(item);
                break;
            }
        }
        return handled;
    }

    /**
     * Entries are offered per row from the cache and playback state. Without a list or with an
     * invalid index the menu stays empty, and without a bound cache service only share is offered.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int selectedRow) {
        AudioItem item;
        if (mPlaylist != null && mPlaylist.isValidIndex(selectedRow)) {
            item = mPlaylist.getItem(selectedRow);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.audioCacheService != null) {
                // isCurrent is true only for the row that is the service's current track of this
                // same list.
                boolean isCurrent = mAudioService != null && mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(selectedRow);
                // The first branch covers rows that play without a download: non-remote items,
                // local files and downloaded files. The second branch covers remote items not yet
                // downloaded.
                if (!(item != null && item.isRemote() && !item.isLocalFile() && !this.audioCacheService.isDownloaded(item.uri))) {
                    // playerState is the service's state that syncPlaylistToService copied onto
                    // the list.
                    AudioService.PlaybackState state = mPlaylist.playerState;
                    // Play is offered unless this row is the current track and already playing.
                    if (!isCurrent || state != AudioService.PlaybackState.Playing) {
                        menu.add(AUDIO_GROUP_PLAY_POD, selectedRow, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        // Pause is offered while playing or preparing, stop in any state but
                        // Stopped, and rewind once the position is past 0.
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(AUDIO_GROUP_PAUSE, selectedRow, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(AUDIO_GROUP_STOP, selectedRow, 0, R.string.audio_context_menu_stop);
                        }
                        if (mAudioService != null && mAudioService.getCurrentPosition() > 0) {
                            menu.add(AUDIO_GROUP_REWIND, selectedRow, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getSavedPosition(item.uri) > 0) {
                        menu.add(AUDIO_GROUP_REWIND, selectedRow, 0, R.string.audio_context_menu_rewind);
                    }
                    if (item != null && this.audioCacheService.isDownloaded(item.uri)) {
                        menu.add(AUDIO_GROUP_DELETE, selectedRow, 0, R.string.audio_context_menu_delete);
                    }
                } else {
                    if (showDownloadItems) {
                        // Determine whether the item can be downloaded. We can download if not
                        // already queued, downloading, downloaded, or playing (regardless of
                        // how it's playing).
                        String sourceUri = item.uri;
                        boolean canDownload = true;
                        if (this.audioCacheService != null) {
                            CacheItem.CacheState cacheState = this.audioCacheService.getState(sourceUri);
                            if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING || cacheState == CacheItem.CacheState.DOWNLOADED || cacheState == CacheItem.CacheState.PLAYING) {
                                canDownload = false;
                            }
                        }
                        // A STREAMING row still gets a plain download entry but no
                        // download-and-play entry.
                        if (canDownload) {
                            if (this.audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(AUDIO_GROUP_CACHE_AND_STREAM, selectedRow, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(AUDIO_GROUP_DOWNLOAD, selectedRow, 0, R.string.audio_context_menu_download);
                        }
                    }

                    if (this.audioCacheService != null && this.audioCacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(AUDIO_GROUP_STOP_DOWNLOAD, selectedRow, 0, R.string.audio_context_menu_cancel_download);
                    }

                    boolean canStream = false;
                    if (this.audioCacheService != null) {
                        CacheItem.CacheState cacheState = this.audioCacheService.getState(item.uri);
                        // Stream is offered unless the item is already streaming, downloading,
                        // downloaded or playing.
                        canStream = !(cacheState == CacheItem.CacheState.STREAMING || cacheState == CacheItem.CacheState.DOWNLOADING || cacheState == CacheItem.CacheState.DOWNLOADED || cacheState == CacheItem.CacheState.PLAYING);
                    }
                    if (canStream) {
                        menu.add(AUDIO_GROUP_STREAM, selectedRow, 0, R.string.audio_context_menu_stream);
                    }

                    // In this branch, pause and stop follow the service's live isPlaying and
                    // isPaused rather than the list's copied playerState.
                    if (isCurrent && mAudioService.isPlaying()) {
                        menu.add(AUDIO_GROUP_PAUSE, selectedRow, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrent && (mAudioService.isPlaying() || mAudioService.isPaused())) {
                        menu.add(AUDIO_GROUP_STOP, selectedRow, 0, R.string.audio_context_menu_stop);
                        if (mAudioService != null && mAudioService.getCurrentPosition() > 0) {
                            menu.add(AUDIO_GROUP_REWIND, selectedRow, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getSavedPosition(item.uri) > 0) {
                        menu.add(AUDIO_GROUP_REWIND, selectedRow, 0, R.string.audio_context_menu_rewind);
                    }
                }
            }

            // Share is added whenever sharing is enabled, after any playback entries.
            if (shareEnabled) {
                menu.add(AUDIO_GROUP_SHARE, selectedRow, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return HANDLE_WINDOW_COLOR;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Preference key for the first fully visible row, in the activity's own preferences.
     */
    private static final String LIST_INDEX = "listIndex";
    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;
    /**
     * Shown list. Receivers, onCreate and audioConnection replace it, and audioConnection may swap
     * in the service's own instance so that both sides share one object.
     */
    private Playlist mPlaylist;
    private AdLoader adLoader;

    /**
     * Created during construction on the main thread, so posted runnables run on the UI thread
     * whatever thread posts them.
     */
    private final Handler handler = new Handler();

    /**
     * A null URI is never new. A URI equal to lastBadHtml is not new either, so a live stream
     * with that URI is not queried again.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Can be called from lookup callbacks. It clears the pending lookup at once, then on the UI
     * thread closes progress dialog 3, fills the info fields and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        mPendingTask = null;
        mPendingItem = null;
        if (this.handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // Identity comparison with TrackInfo2.empty(). For null or empty info the
                    // dialog shows only the item title and no stream section.
                    if (info == null || info == TrackInfo2.empty()) {
                        mTrackInfoTitle = item.title;
                        mTrackInfoShoutcast = "";
                    } else {
                        String eol = System.getProperty("line.separator");
                        // With a current song, the title becomes the item title, two line breaks
                        // and the song; otherwise it is the item title alone.
                        if(info.getCurrentSong().length() > 0) {
                            mTrackInfoTitle = item.title + eol + eol + info.getCurrentSong();
                        }else{
                            mTrackInfoTitle = item.title;
                        }
                        mTrackInfoShoutcast = "";
                        // Each stream line comes from a string resource with its numbers filled
                        // in: online or offline status, current and unique listeners, peak,
                        // maximum and bitrate.
                        mTrackInfoShoutcast += getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        mTrackInfoShoutcast += eol + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        mTrackInfoShoutcast += eol + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        mTrackInfoShoutcast += eol + getString(R.string.metadata_max_listeners, info.maxListeners);
                        mTrackInfoShoutcast += eol + getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Artist, album and year are blanked so that onPrepareDialog hides their
                    // sections; the description comes from the playlist item.
                    mTrackInfoArtist = "";
                    mTrackInfoAlbum = "";
                    mTrackInfoYear = "";
                    mTrackInfoDescription = item.description;
                    mTrackInfoScrollY = 0;
                    // The flag is set before showDialog because onPrepareDialog fills the views
                    // only while it is true.
                    showingTrackInfo = true;

                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // The steps the track-info files ($TrackInfoDownloadListener, $TrackInfoLoadedListener, $TrackInfoFallbackRunnable) take around filling the fields, under the names
    // they call.

    // The fields the tag listener and the show-from-item runnable fill; applyTrackInfoFields hands them to
    // the ones the info dialog shows.
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    /**
     * Static entry points that the separate listener and runnable classes call with the activity
     * instance.
     */
    static void showTrackInfo(Podcast_1626919817_542ed025be activity, AudioItem item, TrackInfo2 info) {
        activity.showTrackInfo(item, info);
    }

    // Clears the pending lookup.
    static void endTrackInfoLookup(Podcast_1626919817_542ed025be activity) {
        activity.mPendingTask = null;
        activity.mPendingItem = null;
    }

    // Hands the filled fields to the ones the info dialog shows, and drops a dialog built for
    // earlier fields, so showDialog builds it from the new ones.
    static void applyTrackInfoFields(Podcast_1626919817_542ed025be activity) {
        activity.mTrackInfoTitle = activity.trackInfoTitle;
        activity.mTrackInfoAlbum = activity.trackInfoAlbum;
        activity.mTrackInfoArtist = activity.trackInfoArtist;
        activity.mTrackInfoYear = activity.trackInfoYear;
        activity.mTrackInfoShoutcast = activity.trackInfoShoutcast;
        activity.mTrackInfoDescription = activity.trackInfoDescription;
        activity.removeDialog(2);
    }

    // The info dialog opens at its top.
    static void resetTrackInfoScroll(Podcast_1626919817_542ed025be activity) {
        activity.mTrackInfoScrollY = 0;
    }

    /**
     * Managed dialogs are built once per id and reused until removeDialog drops them: id 2 is the
     * info dialog and id 3 the progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                // The inflated view is kept so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                mDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(mDialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing the info dialog by OK or by cancel clears the flag, so
                                // it is not reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface arg0) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running lookup and drops the
                        // dialog so that the next request builds it afresh; with no task running,
                        // nothing else happens.
                        if (mPendingTask != null) {
                            mPendingTask.cancel(true);
                            mPendingTask = null;
                            mPendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every showing of a managed dialog, so both the info fields and the lookup
        // below are refreshed each time.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Each section follows the same rule: non-empty text shows its heading, divider
                // and text, and empty or null text hides all three with GONE so no blank gap
                // remains.
                if (showingTrackInfo && mDialogView != null) {
                    TextView text = (TextView) mDialogView.findViewById(R.id.title_text);
                    if (text != null) {
                        // An empty title falls back to the track_has_no_title string instead of a
                        // blank line.
                        String message = (mTrackInfoTitle != null && mTrackInfoTitle.length() > 0) ? mTrackInfoTitle : getString(R.string.track_has_no_title);
                        text.setText(message);
                    }

                    View heading = mDialogView.findViewById(R.id.artist_heading);
                    View line = mDialogView.findViewById(R.id.artist_line);
                    text = (TextView) mDialogView.findViewById(R.id.artist_text);
                    if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(mTrackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = mDialogView.findViewById(R.id.album_heading);
                    line = mDialogView.findViewById(R.id.album_line);
                    text = (TextView) mDialogView.findViewById(R.id.album_text);
                    if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(mTrackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = mDialogView.findViewById(R.id.year_heading);
                    line = mDialogView.findViewById(R.id.year_line);
                    text = (TextView) mDialogView.findViewById(R.id.year_text);
                    if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(mTrackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = mDialogView.findViewById(R.id.shoutcast_heading);
                    line = mDialogView.findViewById(R.id.shoutcast_line);
                    text = (TextView) mDialogView.findViewById(R.id.shoutcast_text);
                    if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(mTrackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = mDialogView.findViewById(R.id.description_heading);
                    line = mDialogView.findViewById(R.id.description_line);
                    text = (TextView) mDialogView.findViewById(R.id.description_text);
                    if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (text != null) {
                            text.setText(mTrackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // The scroll is posted so that it runs after the new text has been
                            // laid out; mTrackInfoScrollY is 0 for a fresh lookup and the saved
                            // offset after recreation.
                            final ScrollView scroller = (ScrollView) mDialogView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                scroller.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroller.scrollTo(0, mTrackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                }
                break;
            }

            case 3: {
                // Every showing of the progress dialog starts a new lookup for mPendingItem,
                // including the re-showing after recreation, when the item comes from the bundle.
                final AudioItem item = mPendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Streamed audio
                        if (isNewHtml(item.uri)) {
                            mPendingItem = item;
                            StreamInfoTask.DownloadListener2 listener = new Podcast_1626919817_542ed025be$TrackInfoDownloadListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(listener);
                            mPendingTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        // Not streaming audio
                        mPendingItem = item;
                        TrackInfoListener listener = new Podcast_1626919817_542ed025be$TrackInfoLoadedListener(this, item);
                        // An asset item is read from the app's assets; any other non-stream item
                        // goes to RemoteInfoTask with its URI.
                        if (item.isAsset()) {
                            // compiled-in track
                            AssetInfoTask task = new AssetInfoTask(listener);
                            mPendingTask = task;

                            try {
                                String name = item.uri;
                                String directory = mPlaylist.audioFolder;
                                // The playlist's audio folder is prefixed to the asset name; for
                                // example, folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3".
                                // A null or empty folder uses the name alone.
                                if (directory != null && !"".equals(directory)) {
                                    name = directory + "/" + name;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(name);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                mPendingTask = null;
                                mPendingItem = null;
                                if (handler != null) {
                                    handler.post(new Podcast_1626919817_542ed025be$TrackInfoFallbackRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            mPendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No pending item (for example after recreation without one) closes the
                    // progress dialog, and a toast says so.
                    if (handler != null) {
                        handler.post(new Podcast_1626919817_542ed025be$TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // With sharing shown, the share item is forced into the toolbar with its icon; otherwise
        // it is removed.
        if (showShareAction) {
            MenuItem action = menu.findItem(R.id.share);
            if (action != null) {
                action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (action != null) {
                    action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    action.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for lists that need a refresh action. A spinner start that
        // was deferred before the menu existed begins here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // The banner is loaded into the same container that onCreate used.
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // cancel(true) keeps the lookup's onPostExecute from running, so no result reaches this
        // destroyed activity.
        if (mPendingTask != null) {
            mPendingTask.cancel(true);
            mPendingTask = null;
        }
        mPendingItem = null;
        mAudioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle items set handled to false, so the base class also receives them after the mode
     * changes. The final expression calls super only for items not handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        switch (id) {
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }

            // Repeat items need a list; without one they go to the base class.
            case R.id.repeat_mode_off: {
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.goto_current_track: {
                // Uses the same condition as onPrepareOptionsMenu. The break inside the if leaves
                // the switch after launching, so the toast appears only when there is no current
                // track of this list.
                if (mPlaylist != null && mAudioService != null) {
                    boolean isCurrent = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
                    int curTrack = mPlaylist.getCurrentIndex();
                    if (isCurrent && curTrack != -1) {
                        Intent intent = new Intent(this, Podcast_1626919817_542ed025be_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra(TRACK_INDEX, curTrack);
                        Podcast_1626919817_542ed025be_PlaylistManager.setCurrentPlaylist(mPlaylist);
                        startActivity(intent);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved first so that the rebuilt adapter returns to the
                // same row after the EXPANDED broadcast.
                saveScrollPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast_1626919817_542ed025be");

                break;
            }

            case R.id.share: {
                String content = "";
                // The service's now-playing text is used when it has a current track, even if that
                // track belongs to another list. Text equal to the no_track string is skipped; for
                // example, now playing "X" with uri "u" gives the listening_to text for "X", a
                // space and "u".
                if (mAudioService != null && mAudioService.hasCurrentTrack()) {
                    String title = mAudioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        content = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = mAudioService.getCurrentItem();
                    if (currentItem != null) {
                        if (content.length() > 0) {
                            content += " ";
                        }
                        content = content + currentItem.uri;
                    }
                } else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
                    AudioItem item2 = mPlaylist.getCurrentItem();
                    content = describeTrack(item2);
                }

                if (content.length() == 0) {
                    content = getString(R.string.listening_to, AppUtils.getAppName(this, defaultName));
                }

                Intent message = new Intent(Intent.ACTION_SEND);
                message.setType("text/plain");
                message.putExtra(Intent.EXTRA_TEXT, content);
                startActivity(message);

                break;
            }

            case R.id.preferences: {
                Intent prefs = new Intent(this, PodcastPreferences.class);
                startActivity(prefs);
                break;
            }

            case R.id.stop: {
                if (mAudioService != null) {
                    Intent intent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
                    startService(intent);
                }
                break;
            }

            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while the activity is being recreated for a configuration change; onPause clears it
        // again.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists react. After an EXPANDED status a new expand is requested, and
        // after a SAVED status the saved list is loaded if it is at most one day old.
        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Podcast_1626919817_542ed025be_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(60*60*24*1000L);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // goto_current_track is visible only when the service is playing this list and the list
        // has a current index.
        MenuItem goTo = menu.findItem(R.id.goto_current_track);
        if (goTo != null) {
            boolean enabled = false;
            if (mPlaylist != null && mAudioService != null) {
                boolean isCurrent = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
                int curTrack = mPlaylist.getCurrentIndex();
                enabled = isCurrent && curTrack != -1;
            }
            goTo.setVisible(enabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        // The audio_main layout supplies the recycler, title, time and ad container views that are
        // looked up elsewhere.
        setContentView(R.layout.audio_main);
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            mAudioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceConnected = true;

            // Sync up the playlists
            if (mPlaylist != null && mAudioService != null) {
                Playlist servicePlaylist = mAudioService.getPlaylist();
                // An empty service list is replaced by this list. When the service already holds
                // the same list, the service's instance replaces mPlaylist in the activity and the
                // adapter, so the current index and state are shared. A different non-empty list
                // is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.playerTypeId = 2;
                    mAudioService.setUseCache(true);
                } else if (mPlaylist.isSamePlaylist(servicePlaylist)) {
                    mPlaylist = servicePlaylist;
                    mAudioService.playerTypeId = 2;
                    mAudioService.setUseCache(true);

                    PlaylistAdapter2 adapter = (PlaylistAdapter2)mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Kick off a cache sync
                startCacheSync();

                // Auto-play here starts regardless of what the service is doing, unlike
                // refreshAdapter, which only plays when the service is stopped or paused on
                // another list.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The goto_current_track visibility depends on the service, so the menu is rebuilt
            // once it connects.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // mAudioService is kept, and the next playTrack binds again because the flag is down.
            audioServiceConnected = false;
        }
    };

    // Toggles the visibility of the current time text
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (mTimeCurrent != null) {
                if (timeTextVisible) {
                    mTimeCurrent.setVisibility(View.VISIBLE);
                } else {
                    mTimeCurrent.setVisibility(View.INVISIBLE);
                }
                timeTextVisible = !timeTextVisible;
            }
        }
    });

    // Updates the seek bar and time text once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reschedules itself every 1000 ms only while the service is playing, so the updates
            // stop after the first tick once playback ends.
            if (mAudioService != null) {
                if (mSeekBar != null) {
                    int position = mAudioService.getCurrentPosition();
                    if (position != -1) {
                        mSeekBar.setProgress(position);
                        setTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        // A position of -1 is passed on to the bar, which clamps progress to its
                        // range, and the text is reset to "0:00".
                        mSeekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (mAudioService.isPlaying()) {
                        mSeekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The result is used by both playlist builders and by the receivers that copy a mode onto a
     * newly loaded list.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (mPlaylist != null) {
                shuffleMode = mPlaylist.shuffleMode;
            } else if (mAudioService != null) {
                shuffleMode = mAudioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The mode is applied to the service and to the list and persisted in the shared preferences
     * file that getRepeatMode reads. A null or empty status, as from the options menu, shows no
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
        if (mAudioService != null) {
            mAudioService.setRepeatMode(repeatMode);
        }
        if (mPlaylist != null) {
            mPlaylist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev805483.app912635.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                // commit writes synchronously, so the next getRepeatMode call already sees the new
                // name.
                editor.commit();
            }
        }
        if (status != null && status.length() > 0) {
            String message = status;
            if (message != null && message.length() > 0) {
                // One Toast is created and reused, so rapid taps replace the text in place instead
                // of queuing several toasts.
                if (mToast == null) {
                    mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (mToast != null) {
                    mToast.setText(message);
                    mToast.show();
                }
            }
        }
    }

    /**
     * Applies the mode to this list and to the service's list; turning shuffle on makes a new play
     * order. A null or empty status changes the mode without a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String status) {
        if (mPlaylist != null) {
            mPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                mPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist = (mAudioService != null) ? mAudioService.getPlaylist() : null;
        // The service's list is changed separately only when it is a different object; when both
        // share one instance, the step above has already shuffled it, and a second shuffle is
        // avoided.
        if (servicePlaylist != null && servicePlaylist != mPlaylist) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                servicePlaylist.shuffle();
            }
        }
        if (status != null && status.length() > 0) {
            if (mToast == null) {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (mToast != null) {
                mToast.setText(status);
                mToast.show();
            }
        }
    }

    /**
     * Called with a new list from the receivers. If the service holds a list that differs from
     * mPlaylist and is not the same playlist, nothing is handed over. Otherwise the service's
     * current track is found in the new list, the playback state is copied onto it, and the list
     * goes to the service.
     */
    private void syncPlaylistToService(Playlist playlist) {
        if (mAudioService != null && playlist != null) {
            Playlist servicePlaylist = mAudioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.equalsPlaylist((Object) mPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), mAudioService.getCurrentItem())) {
                        AudioItem currentItem = mAudioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOfItem(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found, -1, leaves the new list's current index
                    // unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The copied state is what the context menu and saveScrollPosition read from the
                // list.
                playlist.playerState = mAudioService.getPlaybackState();
            }
            // The list is handed over even when the service had no list at all.
            mAudioService.setPlaylist(playlist);
            mAudioService.playerTypeId = 2;
        }
    }

    /**
     * True when the service is playing this screen's playlist.
     */
    private boolean isPlayingPlaylist() {
        return mAudioService != null && mPlaylist != null && mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
    }

    private void refreshAdapter() {
        if (mRecyclerView == null) {
            return;
        }

        // The adapter is created on the first list and reused afterwards, with only its list and
        // cache loader swapped.
        if (mRecyclerView.getAdapter() == null) {
            mRecyclerView.setAdapter(new PlaylistAdapter2(this, this, this, mPlaylist, audioCacheService, R.layout.podcast_list_row_podcast_1626919817_542ed025be));
        } else {
            PlaylistAdapter2 adapter = (PlaylistAdapter2)mRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(mPlaylist);
                if (audioCacheService != null) {
                    adapter.setAdLoader(audioCacheService);
                }
            }
        }

        // The scroll position saved in onPause or before a refresh is restored after every adapter
        // update.
        restoreScrollPosition();
        if (mPlaylist != null && mAudioService != null) {
            boolean inPlaylist = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
            // Auto-play starts only when the service is stopped, or paused on another list, so
            // playback already running is not interrupted. autoPlayTrack is consumed even when
            // nothing plays.
            if (autoPlayTrack >= 0) {
                if (mAudioService.isStopped() || (mAudioService.isPaused() && !inPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                if (mAudioService.isStopped() || (mAudioService.isPaused() && !inPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Publishes a list that carries only the id, sort, modes and detail class as the manager's
     * current playlist, then asks the manager to expand it from the four resource arrays and save
     * the result to PLAYLIST_FILENAME.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919817_542ed025be.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1626919817_542ed025be_PlaylistManager.class);
        Playlist playlist = null;
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_ID;
        builder.sortMode = Playlist.SortMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.detailActivityClassName = "com.mivorio.dev805483.app912635.Podcast_1626919817_542ed025be_Episode";
        playlist = builder.build();
        Podcast_1626919817_542ed025be_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1626919817_542ed025be_track_files);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1626919817_542ed025be_track_titles);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1626919817_542ed025be_track_descriptions);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1626919817_542ed025be_track_types);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until an EXPANDED broadcast or an ERROR_EXPANDING status stops it.
        startRefreshSpinner();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Podcast_1626919817_542ed025be.PlaylistManager.action.SAVE", null, this, Podcast_1626919817_542ed025be_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The list must be published as the manager's current playlist before the SAVE intent is
        // sent, because the intent carries only the file name.
        Podcast_1626919817_542ed025be_PlaylistManager.setCurrentPlaylist(mPlaylist);
        startService(intent);
    }

    /**
     * Reads the activity's own preferences; with no saved value the list scrolls to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int scrollPos = prefs.getInt(LIST_INDEX, 0);
            if (mLayoutManager != null) {
                mLayoutManager.scrollToPosition(scrollPos);
            }
        }
    }

    private void saveScrollPosition() {
        if (mLayoutManager != null) {
            // A list with no completely visible row, NO_POSITION, is saved as 0.
            int scrollPos = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPos == RecyclerView.NO_POSITION) {
                scrollPos = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, scrollPos);

                    // Also save player state
                    if (mPlaylist != null) {
                        // The player state and current index are stored next to the scroll
                        // position; the state is stored by its enum name.
                        editor.putString(PLAYER_STATE, mPlaylist.playerState.name());
                        editor.putInt(CURRENT_TRACK, mPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause, so the position is saved before any stop or rotation.
        saveScrollPosition();
        retainedInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved so that the lookup can restart from the progress dialog after
        // recreation.
        if (mPendingItem != null) {
            outState.putParcelable(PENDING_ITEM, mPendingItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read live from the open dialog; when the dialog is closed the
        // stored offset is left out and onCreate reads 0.
        if (showingTrackInfo && mDialogView != null) {
            View scroller = mDialogView.findViewById(R.id.scrollview);
            if (scroller != null) {
                mTrackInfoScrollY = scroller.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY, mTrackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, mTrackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, mTrackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, mTrackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, mTrackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, mTrackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, mTrackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reads the player type from PodcastPreferences on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // The audio service is only bound, not started, so it is created on bind; the flags stop a
        // second bind while the first is pending.
        if (!audioServiceConnected && !audioServiceStarted) {
            audioServiceStarted = true;
            Intent audioIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started before it is bound, so it keeps running after onStop
        // unbinds. BIND_IMPORTANT raises its priority while bound.
        if (!cacheBound && !cacheStartRequested) {
            cacheStartRequested = true;
            Intent cacheIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            // load cache index
            audioCacheService.selectFile(CACHE_FILENAME);
            audioCacheService.loadAndMerge(AUDIO_CACHE_FILENAME);
        }

        // All receivers register on the local broadcast manager, so they receive only broadcasts
        // sent inside this app's process.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastMgr.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastMgr.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastMgr.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.Podcast_1626919817_542ed025be.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919817_542ed025be.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919817_542ed025be.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919817_542ed025be.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev805483.app912635.Podcast_1626919817_542ed025be.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastMgr.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved on every stop unless the manager is already saving or
        // expanding; the expand path saves on its own.
        if (playlistExpandable && !Podcast_1626919817_542ed025be_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Close the async cache sync task
        if (cacheSyncTask != null) {
            // cancel(true) interrupts the pass, and its loop also checks isCancelled on each item.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The audio service is unbound here but mAudioService keeps its reference.
        // audioServiceStarted is lowered so the next onStart binds again.
        if (audioServiceConnected) {
            unbindService(this.audioConnection);
            audioServiceConnected = false;
            audioServiceStarted = false;
        }

        // The adapter drops its loader before the cache service is unbound.
        PlaylistAdapter2 adapter = (PlaylistAdapter2)mRecyclerView.getAdapter();
        if (adapter != null) {
            adapter.setAdLoader((AdLoader)null);
        }

        // The cache is saved while the service reference is still set; it is cleared a few steps
        // later.
        AudioCacheService.saveCache(this, audioCacheService);

        if (cacheBound) {
            unbindService(this.cacheConnection);
            cacheBound = false;
            cacheStartRequested = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null) {
            broadcastMgr.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            broadcastMgr.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastMgr.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastMgr.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are dropped so that setStatusText and setTimeText look them up again after the
        // next start.
        mTextTitle = null;
        mSeekBar = null;

        // A spinner left running is collapsed, and any deferred start is cancelled.
        stopRefreshSpinner();
    }

}
