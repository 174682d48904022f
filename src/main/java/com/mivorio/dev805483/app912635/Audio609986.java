/*
 * Playlist screen that shows a list of audio tracks, drives a bound AudioService for playback and
 * works with a cache service and a playlist manager service. The list is either built from
 * resource arrays in onCreate or, when expandable, requested from Audio609986_PlaylistManager,
 * whose local broadcasts hand the loaded or expanded list back to PlaylistManagerReceiver.
 * AudioServiceReceiver mirrors playback state onto the seek bar, times, title and buttons.
 * Whenever isSameAs matches, the activity and the service share one Playlist instance, so the
 * current index and player state stay in step. Context-menu items carry the action and the row,
 * sound actions first pass the write-settings and storage permission requests, and track info is
 * looked up by tasks started when the progress dialog is prepared.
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
 * Acts as click and context-menu listener for both PlaylistAdapter and AudioListAdapter rows. The
 * adapter it creates, in refreshList, is a PlaylistAdapter, and playTrack and onServiceConnected
 * cast the adapter back to that type.
 */
public class Audio609986 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * Ids for showDialog and removeDialog. The helper classes and static bridges pass the same
     * numbers, 2 and 3, so any change here must be made there as well.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Used as the startActivityForResult code for the write-settings screen, not for a runtime
     * permission request. The storage permission requests use the sound type, 1 to 3, as their
     * code instead, so 50 must not collide with those.
     */
    private static final int REQUEST_STORAGE_PERMISSIONS_CODE = 50;

    private static boolean defaultEnabled = true;
    /**
     * Static, so one helper serves every instance of this activity. isParentReachable asks it
     * about this activity under the key "material".
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

    /**
     * Registered in onStart and unregistered in onStop, so manager results that arrive while the
     * screen is stopped are not seen here. onRestart asks the manager for the list again to make
     * up for that.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Actions are compared as full strings. They must stay identical to those added to the
            // filter in onStart, or the branch is never taken.
            if ("com.mivorio.dev805483.app912635.Audio609986.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // notifyService is decided against the old list. It is true when the service holds
                // no list, or one equivalent to the list about to be replaced, which means the
                // service was following this screen.
                boolean notifyService = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Repeat and shuffle are read before the swap so the new list takes the current
                // modes. When no preferences object exists, the getters fall back to the old
                // playlist, not the new one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager exposes its result through a static getter. A null result leaves the
                // screen, the service and the saved file unchanged.
                Playlist newPlaylist = Audio609986_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyCurrentQueue hands the new list to the service whenever the service is
                    // bound. If the service was already playing an equivalent list, it first
                    // carries over the service's current track.
                    applyCurrentQueue(playlist);
                    // refreshList points the adapter at the new list, restores the saved scroll
                    // row and may consume a pending autoplay request against the new list.
                    refreshList();
                    // The indicators are redrawn from getShuffleMode and getRepeatMode, which read
                    // the stored preferences first, so they show the same modes that were just
                    // copied into the list.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // When the service was following the old list, it is handed the new instance
                    // directly with a start position of 0, so both keep working on the same
                    // object.
                    if (notifyService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // The controls are redrawn after the swap, so isCurrentPlaylistPlaying now
                    // compares the service's list with the new one.
                    refreshPlayerUi();

                    // Paused playback of this list restarts the blinking time display, since
                    // refreshPlayerUi just redrew the controls.
                    if (audioService != null && isCurrentPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else if ("com.mivorio.dev805483.app912635.Audio609986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no usable saved list, the list is built by expansion instead. That request
                // starts the refresh spinner, and the EXPANDED branch below receives its result.
                expandPlaylist();
            }
            else if ("com.mivorio.dev805483.app912635.Audio609986.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same ordering rule as the LOADED branch: work out the flags before the list is
                // replaced. This branch does not save the list, because expanding already saves it
                // (SAVE_AFTER_EXPANDING).
                boolean notifyService = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio609986_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyCurrentQueue(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (notifyService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The refresh spinner stops whether or not the manager returned a playlist.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev805483.app912635.Audio609986.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev805483.app912635.Audio609986.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String s = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                // A broadcast without the status extra is ignored.
                if (s != null)
                {
                    // The status extra must be the name of a PlaylistStatus constant. valueOf
                    // throws on any other string.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    // Only ERROR_EXPANDING has an effect: it stops the spinner that expandPlaylist
                    // started, which would otherwise keep spinning after a failed expansion. All
                    // other statuses are ignored.
                    switch (status)
                    {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Turns AudioService broadcasts into seek bar, time, title and play/pause updates.
     * LocalBroadcastManager delivers on the main thread, so touching views here is allowed.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every audio-service broadcast is dropped unless the service holds this activity's
            // playlist. Playback started from another list therefore never drives these controls.
            if (!isCurrentPlaylistPlaying())
                return;

            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);

                // The state extra must be the name of a PlaybackState constant. A missing or
                // unknown value makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(stateText))
                {
                // Playing redraws the whole player, which also sets the seek bar range and
                // restarts the once-per-second progress updater. The paused-state blinking is then
                // stopped and the time view made visible again.
                case Playing:
                    refreshPlayerUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                // Paused leaves the time text at the last position and starts the blinker, which
                // toggles the time view each tick until stopBlinking runs.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null)
                        blinker.start();
                    break;

                case Stopped:
                    // The seek bar is looked up again because onStop drops the cached reference,
                    // and a broadcast can arrive before refreshPlayerUi has run again.
                    if (seekBar == null)
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // On Stopped the title is blanked only if it is not already the no-track
                    // placeholder, so the placeholder survives.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;

                // Preparing shows the service's now-playing text at once and the pause button, and
                // resets the bar and time to zero while the new track loads.
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    break;

                default:
                    break;
                }

                // The rows are redrawn on every state change so their per-track playing indicators
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action))
            {
                // Positions arrive in milliseconds, the same unit refreshPlayerUi uses for the
                // seek bar max. A missing extra moves the bar to 0.
                if ((seekBar != null))
                {
                    int pos = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(getTimeText(pos));
                }
            }
            else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // For example, an empty text shows the no_track string. A real title that arrives
                // while the service is stopped and a non-placeholder title is showing is turned
                // into "", which blanks the title.
                String s = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no-track placeholder. Real text is blanked
                // while the service is stopped and a non-placeholder title is already shown.
                if ((s == null) || (s.length() == 0))
                    s = getString(R.string.no_track);
                else if ( (audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null && !statusText.equals(getString(R.string.no_track))))
                    s = "";
                setTrackTitle(s);
            }
            else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action))
            {
                // The error text replaces the title and is kept in statusText through
                // setTrackTitle, so it is saved and shown again after recreation.
                String s = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                if (s != null)
                    setTrackTitle(s);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Background pass that reconciles each playlist entry's cache record with Wi-Fi, connectivity
     * and playback. It returns true when any record was changed, so onPostExecute redraws the
     * list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Read on the worker thread by doInBackground and on the main thread by onPostExecute. It
         * must be set before the task is executed, because both methods dereference it without a
         * check.
         */
        Audio609986 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            // needsSync becomes the task's result. It is autoboxed to a Boolean on return and cast
            // back in onPostExecute.
            boolean needsSync = false;

            // Without a playlist or a bound cache service nothing is checked, and the result is
            // false, so no redraw follows.
            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                // Network state is sampled once per run. A change during the loop is not seen
                // until the next run.
                boolean wifiAvailable = NetworkState.isWifiConnected();
                boolean networkAvailable = NetworkState.isConnected();

                if (activity.audioService != null)
                {
                    // When the service plays a different list, its current item is ignored: the
                    // comparisons below use AudioItem.empty() instead.
                    boolean thisPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem nowPlayingItem = thisPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    CacheItem item;

                    // The size is read once before the loop. Entries for which getItem returns
                    // null are skipped rather than ending the loop.
                    int playlistSize = activity.playlist.size();
                    // The loop checks isCancelled on each item because onStop cancels the task. A
                    // long playlist then stops partway rather than running to the end.
                    for (int i = 0; (i < playlistSize) && !isCancelled(); i++)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null)
                            continue;

                        // The item's uri is the key for every cache lookup and update below.
                        String url = playlistItem.uri;
                        // isNowPlaying only has an effect together with thisPlaylistPlaying.
                        boolean isNowPlaying = playlistItem.isSameTrack(nowPlayingItem);
                        if (activity.cacheService.contains(url))
                        {
                            item = activity.cacheService.getItem(url);
                            if (item.retained)
                            {
                                // A retained record keeps its flag only on Wi-Fi with a non-empty
                                // file name whose file exists on disk. In every other case it is
                                // un-retained.
                                boolean keepUnpinned = wifiAvailable &&
                                        (activity.cacheService != null) &&
                                        (item.fileName != null) &&
                                        (item.fileName.length() > 0) &&
                                        new File(activity.cacheService.getFilePath(item.fileName)).exists();
                                // For example, a retained record checked on mobile data
                                // (wifiAvailable false) fails the test, is un-retained and sets
                                // needsSync. On Wi-Fi with its file present it is left as it is.
                                if (!keepUnpinned)
                                {
                                    activity.cacheService.setRetained(url, false);
                                    needsSync = true;
                                }
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A downloaded, unretained record becomes retained under the same
                                // Wi-Fi and file checks. Otherwise it is reset to NONE. needsSync
                                // is set on both paths.
                                boolean keepPinned = wifiAvailable &&
                                        (activity.cacheService != null) &&
                                        (item.fileName != null) &&
                                        (item.fileName.length() > 0) &&
                                        new File(activity.cacheService.getFilePath(item.fileName)).exists();
                                if (keepPinned)
                                {
                                    activity.cacheService.setRetained(url, true);
                                }
                                else
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                needsSync = true;
                            }

                            // state2 is read from the record fetched at the top of this iteration,
                            // after any setRetained or setStatus call above.
                            CacheItem.CacheState state2 = item.state;
                            // Queued entries start downloading only when a network is up and the
                            // item is downloadable and not a live stream.
                            if (networkAvailable && (state2 == CacheItem.CacheState.QUEUED))
                            {
                                if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
                                    activity.cacheService.download(playlistItem.uri, false);
                            }
                            else if ((state2 == CacheItem.CacheState.PLAYING) || (state2 == CacheItem.CacheState.STREAMING))
                            {
                                // A record still marked PLAYING or STREAMING is set to STOPPED
                                // unless it is the current track of the list the service is
                                // playing.
                                if (!thisPlaylistPlaying || !isNowPlaying)
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    needsSync = true;
                                }
                            }
                        }

                        CacheItem.CacheState state;
                        // The current track's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. Any other service state leaves the
                        // record untouched.
                        if (thisPlaylistPlaying && isNowPlaying)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    state = CacheItem.CacheState.STREAMING;
                                else
                                    state = CacheItem.CacheState.PLAYING;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                state = CacheItem.CacheState.PAUSED;
                            }
                            else
                            {
                                continue;
                            }

                            // While the current track plays or is paused, its record is written on
                            // every run, so needsSync is true and the list is redrawn each time in
                            // that case.
                            activity.cacheService.setStatus(url, state);
                            needsSync = true;
                        }
                    }
                }
                else
                {
                    // Without a bound audio service only the retained/downloaded reconciliation
                    // runs. Playback states are left alone.
                    CacheItem item;
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; (i < playlistSize) && !isCancelled(); i++)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem == null)
                            continue;

                        String url = playlistItem.uri;
                        if (activity.cacheService.contains(url))
                        {
                            item = activity.cacheService.getItem(url);
                            if (item.retained)
                            {
                                boolean keepUnpinned = wifiAvailable &&
                                        (activity.cacheService != null) &&
                                        (item.fileName != null) &&
                                        (item.fileName.length() > 0) &&
                                        new File(activity.cacheService.getFilePath(item.fileName)).exists();
                                // Here a retained record that passes the Wi-Fi and file checks is
                                // skipped, so it does not set needsSync.
                                if ((keepUnpinned))
                                    continue;
                                // Reaching this line means the Wi-Fi or file check failed, so the
                                // record is un-retained and needsSync is set further down.
                                activity.cacheService.setRetained(url, false);
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean keepPinned = wifiAvailable &&
                                        (activity.cacheService != null) &&
                                        (item.fileName != null) &&
                                        (item.fileName.length() > 0) &&
                                        new File(activity.cacheService.getFilePath(item.fileName)).exists();
                                if (keepPinned)
                                {
                                    activity.cacheService.setRetained(url, true);
                                }
                                else
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            else
                            {
                                // Records that are neither retained nor downloaded are skipped
                                // without marking a change.
                                continue;
                            }

                            // Only the retained-but-failing case and the downloaded case reach
                            // this line. Both count as a change and lead to a redraw.
                            needsSync = true;
                        }
                    }
                }
            }
            return needsSync;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object argument)
        {
            Boolean changed = (Boolean) argument;
            // The result is the Boolean from doInBackground. Nothing is redrawn after cancellation
            // or when no record changed.
            if ((isCancelled()) || (!changed.booleanValue()))
                return;

            if ((activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Callbacks arrive on the main thread. onServiceConnected stores audioService, brings the
     * controls up to date, syncs the playlist with the service and may start a pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // audioService can still be null after this line; every later use below is guarded by
            // a null check.
            audioService = (AudioService) binder.serviceReference.get();
            // serviceBound is set even if the reference yields null, so onStop still unbinds the
            // connection.
            serviceBound = true;
            refreshPlayerUi();

            if ( (audioService != null) &&
                    isCurrentPlaylistPlaying() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                    blinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service with no list or an empty list is given this activity's list.
                // Auto-resume is turned off so nothing starts by itself.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else
                {
                    // When the service already holds an equivalent list, the activity adopts the
                    // service's instance. Current index and player state then stay shared, and the
                    // adapter is pointed at that instance.
                    if (playlist.isSameAs(audioServicePlaylist))
                    {
                        playlist = audioServicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(audioServicePlaylist);
                    }
                }
                // The AutoPlayTrack request from the launching intent is used once and reset to
                // -1, so later reconnects do not replay it. An explicit index wins over
                // startFromBeginning.
                if (autoPlayIndex >= 0) {
                    // For example, launching with AutoPlayTrack 3 plays row 3 on the first
                    // connection. autoPlayIndex then becomes -1, so a reconnect after onStop and
                    // onStart plays nothing on its own.
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    startFromBeginning = false;
                } else if (startFromBeginning) {
                    playTrack(0);
                    startFromBeginning = false;
                }
            }

            // The indicators are redrawn after connecting because the mode getters can fall back
            // to the service's modes when no preferences object is returned.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here. audioService keeps its last reference until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    /**
     * Stores cacheService, which CacheSyncTask and several context-menu actions call directly.
     * While it is null, the download and delete actions start AudioCacheService with intents
     * instead.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // The cache file is selected first, then the per-activity cache file is merged into
            // it.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio609986_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropping pendingLoader here means no loader survives a lost cache connection.
            pendingLoader = null;
        }
    };

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * -1 means no pending autoplay. It is set from the launch intent on a fresh start and consumed
     * by onServiceConnected or refreshList, whichever runs with both a list and a service first.
     */
    private int autoPlayIndex = -1;
    /**
     * The two fields hold a sound request, its type 1 to 3 and its row, across the settings screen
     * and the permission dialogs. Both are -1 when nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemPosition = -1;

    /**
     * Cached view, cleared in onStop. refreshPlayerUi and the receiver look it up again before
     * use.
     */
    private SeekBar seekBar;
    /**
     * Last text passed to setTrackTitle. It is compared with the no_track placeholder to decide
     * whether a title may be replaced or blanked, and it is saved as StatusText.
     */
    private String statusText;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Content view of dialog 2. It is inflated in onCreateDialog and read in onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * The info fields shown by dialog 2. The track-info callbacks fill them before showDialog, and
     * onSaveInstanceState stores them, so the dialog can be rebuilt with the same text after
     * recreation.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoComment;
    String infoLocation;
    /**
     * Vertical scroll of the info dialog. It is saved on recreation, posted back in
     * onPrepareDialog and reset to 0 for every new result.
     */
    int trackInfoScrollY;
    /**
     * Running lookup task. It is cleared when a result arrives and cancelled by the progress
     * dialog's cancel listener and by onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Item whose info is being fetched. The context menu sets it before showing dialog 3, and
     * onPrepareDialog reads it to choose and start the task.
     */
    AudioItem pendingItem;
    /**
     * True while dialog 2 should be on screen. Its OK and cancel handlers clear it, and onCreate
     * uses it to force a fresh playlist load after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Passed to AppUtils.getDisplayName as the fallback share text when nothing better can be
     * built.
     */
    int fallbackIndex = -1;
    /**
     * Written by the stream-info callback and compared with each stream URI in isNewBadHtml. It is
     * saved under the key LastBad7Html.
     */
    volatile String trackInfoMessage;

    private TextView titleView;
    private ImageButton playButton, pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Read by onCreateOptionsMenu to keep or remove the share action.
     */
    private boolean shareActionEnabled = true;
    private boolean retainingInstance;

    /**
     * The list the adapter shows. Manager broadcasts replace it, and onServiceConnected replaces
     * it with the service's own instance when the two are equivalent.
     */
    private Playlist playlist;
    /**
     * True when the resource arrays describe an expandable list. The list then comes from the
     * manager instead of being built in onCreate, and it is saved on stop and reloaded on restart.
     */
    private boolean playlistExpandable;
    private boolean startFromBeginning;
    /**
     * refreshSpinning records a spinner request made before the refresh menu item existed.
     * refreshNeeded decides whether that item is kept at all. Both survive recreation through the
     * bundle.
     */
    private boolean refreshSpinning;
    private boolean refreshNeeded;
    private MenuItem refreshItem;
    /**
     * serviceBound follows the player connection callbacks and cacheBound the cache connection.
     * bindRequested covers the gap between bindService and onServiceConnected.
     */
    private boolean serviceBound, bindRequested, cacheBound;
    /**
     * Feature switches for the matching context-menu entries and their handlers. All start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Starting tint values until applyThemeColors, called from onCreate, replaces them.
     */
    private int primaryColor = -536870913, secondaryColor = -536870913;
    /**
     * Background given to the music controls when the toolbar swatch supplies a color.
     */
    private int toolbarColor;

    /**
     * State for the next blink tick: true means the tick makes the time view visible.
     */
    private boolean blinkVisible = false;
    /**
     * Each tick flips the current-time view between visible and invisible. This is the blinking
     * shown while playback is paused.
     */
    private BlinkTimer blinker
        = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Pushes the service position into the seek bar and time text. It reposts itself every 1000 ms
     * only while the service is playing, so it stops by itself after pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
            {
                @Override
                public void run()
                {
                    // Without a service or a seek bar the updater returns without reposting, which
                    // ends the once-per-second cycle.
                    if (audioService == null)
                        return;

                    if (seekBar == null)
                        return;

                    int pos = audioService.getCurrentPosition();
                    // A position of -1 resets the time text to 0:00.
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(getTimeText(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            };

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Created during construction on the main thread, so the runnables posted to it, such as the
     * track-info results and fallbacks, run on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate, or -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Single toast reused by showToast.
     */
    private Toast toast = null;
    private AdLoader pendingLoader;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Null until onServiceConnected stores it, and null again after onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio609986_activity_title);
    }

    /**
     * Runs before the menu is shown each time, so the checked submenu items follow the current
     * modes, including changes made through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item1 = menu.findItem(R.id.shuffle_mode);
        if (item1 != null) {
            SubMenu sm1 = item1.getSubMenu();
            if (sm1 != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" item.
                int id1 = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem smi1 = sm1.findItem(id1);
                if (smi1 != null) smi1.setChecked(true);
            }
        }

        MenuItem item2 = menu.findItem(R.id.repeat_mode);
        if (item2 != null) {
            SubMenu sm2 = item2.getSubMenu();
            if (sm2 != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat modes other than ONE_TRACK and ALL_TRACKS check "off".
                int id2 = R.id.repeat_mode_off;
                // For example, a stored REPEAT_MODE of ONE_TRACK checks repeat_mode_single, and
                // ALL_TRACKS checks repeat_mode_all.
                switch (mode) {
                    case ONE_TRACK:
                        id2 = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id2 = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem smi2 = sm2.findItem(id2);
                if (smi2 != null)
                    smi2.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // This runs after onCreate, so refreshNeeded and refreshSpinning may already have been set
        // there or restored from the bundle.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled the share action is always shown in the app bar. Otherwise the
        // item is removed.
        if (shareActionEnabled) {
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

        // refreshItem is kept only for expandable playlists. A spin requested before the menu
        // existed (refreshSpinning) is started now that the item is available.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int primaryTextColor)
    {
        // A color of -1 means no swatch color, and the controls keep their background. Text colors
        // are applied in both cases.
        if (color != -1) {
            toolbarColor = color;

            // This is the layout inflated from the ViewStub in onCreate. It is looked up again
            // here because no reference to it is kept.
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }

        // Text colors are reapplied in both cases, which also recomputes the secondary color used
        // by the indicators.
        applyThemeColors(primaryTextColor);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The shuffle items pass no toast text and leave handled false, so they also reach the
            // superclass at the end.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat items count as handled only when a playlist exists; otherwise the item
            // goes to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding so the reloaded list can return to
                // it in refreshList.
                saveListPosition();
                // expandPlaylist also starts the spinner. The EXPANDED branch or an
                // ERROR_EXPANDING status in PlaylistManagerReceiver stops it.
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio609986");
                handled = true;
                break;

            // Stop is sent as an intent to the live service's class with its stop action, not as a
            // direct call.
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;

            // This item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share: {
                // Share text comes, in order of preference, from the service's now-playing title
                // plus the item URL, then the list's current item, then the app's display name.
                String text = "";
                if ( audioService != null && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();
                    if ( (title != null) &&
                            (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);

                    // For example, with now-playing text "Song" and a URL item, text becomes the
                    // listening_to string for "Song", a space, then the item's uri. A placeholder
                    // title leaves only the uri.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ( (audioItem != null) && audioItem.isUrl() )
                    {
                        if (text.length() > 0)
                            text += " ";
                        text += audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    // Without a prepared service, the list's selected row is used if there is one.
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppUtils.getDisplayName(this, fallbackIndex));

                // ACTION_SEND is started directly, with no chooser.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context items carry the playlist position as the item id and the action as the group id
        // (see onCreateItemContextMenu). An id of -1 is not one of these items.
        int position = item.getItemId();

        if (position == -1)
            return super.onContextItemSelected(item);

        int type = item.getGroupId();

        // Group 6 stores the item and opens the progress dialog. onPrepareDialog starts the actual
        // lookup.
        if (type == 6) { /* track info */
            if (playlist != null)
            {
                // The raw position indexes the list. A null item leaves the menu handled without
                // opening a dialog.
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null)
                {
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            // Returns at once, so the track-info path never reaches the shared startService at the
            // end of this method.
            return true;
        }

        Intent intent = null;

        switch (type) {
            // Sound types 1 to 3 first need the write-settings grant, then storage permission. The
            // type number is reused later as the permission request code.
            case 1: { /* ringtone */
                // A disabled type does nothing, but the method still returns true.
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        requestSoundPermissionAndSet(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                }
                break;
            }
            case 2: { /* notification sound */
                if (notificationEnabled) {
                    // For example, choosing notification sound (type 2) on a device without the
                    // write-settings grant stores 2 and the row, then asks before opening the
                    // settings screen. onActivityResult resumes from there.
                    if (canWriteSettings())
                        requestSoundPermissionAndSet(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                }
                break;
            }

            case 3: { /* alarm sound */
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestSoundPermissionAndSet(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                }
                break;
            }

            case 4: { /* share */
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppUtils.getDisplayName(this, fallbackIndex));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            }

            // The play intent is wrapped in a PendingIntent that the cache service fires once the
            // file is ready. It carries a second PendingIntent so the service can reload the
            // playlist from its JSON file.
            case 11: { /* download and play */
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so
                        // intents that differ only in extras are not merged into one.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent i = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY",
                                null, this, AudioService.class);
                        i.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", position);
                        i.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            i.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", currentPlaylist.id);
                        i.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio609986_PlaylistManager.getPrefix());
                        // An empty or null title is left out rather than sent as an empty extra.
                        if ((title != null) && !title.isEmpty()) {
                            i.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
                        }
                        // The load intent names the same JSON file that expandPlaylist and
                        // savePlaylist use.
                        Intent query = Audio609986_PlaylistManager.createLoadIntent(this, "Audio609986_playlist.json");
                        i.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), query, 0));

                        PendingIntent onFileReady = PendingIntent.getService(this, requestCode, i, 0);
                        // On null, no download starts and a toast reports the failure.
                        if (onFileReady != null)
                        {
                            // A bound cache service is called directly. Otherwise the service is
                            // started with a DOWNLOAD intent carrying the same autoplay
                            // PendingIntent.
                            if (cacheService != null) {
                                cacheService.downloadWithOptions(audioItem.uri, false, true, onFileReady);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", onFileReady);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Audio", "Play", "Audio609986");
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;
            }

            case 12: { /* download */
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // When the cache service is unbound, the DOWNLOAD intent is left in intent
                        // and started after the switch.
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                        } else {
                            cacheService.download(audioItem.uri, false);
                        }
                    }
                }
                break;
            }

            case 13: { /* cancel download */
                // Cancelling needs a bound cache service. Without one nothing happens, and no
                // intent is started.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                break;
            }

            case 14:
            case 15: { /* play */
                // Types 14 and 15 both play the row. playTrack also binds the service if it is not
                // yet bound.
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio609986");
                break;
            }

            case 16: { /* pause */
                if (audioService != null && playlist != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    boolean isThisList = playlist.isSameAs(audioServicePlaylist);
                    // Pause and stop act only when the chosen row is the current track of the list
                    // the service is playing.
                    if ( isThisList && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    }
                }
                break;
            }

            case 17: { /* stop */
                if (audioService != null && playlist != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    boolean isThisList = playlist.isSameAs(audioServicePlaylist);
                    if ( isThisList && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    }
                }
                break;
            }

            case 18: { /* reset progress */
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    // For the current track the service seeks to 0 and the stored progress is
                    // cleared. For any other track only the cached progress is reset, which needs
                    // the cache service.
                    if (playlist.isSameAs(audioServicePlaylist) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            String fromUri = playlist.getUri(position);
                            cacheService.setProgress2(fromUri, 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        String fromUri = playlist.getUri(position);
                        cacheService.setProgress2(fromUri, 0);
                        changed = true;
                    }

                    // The rows are redrawn so they read the progress that was just reset.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            case 19: { /* delete cached file */
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // As with download, an unbound cache service gets a DELETE intent, which
                        // is started after the switch.
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                        } else {
                            cacheService.deleteFile(audioItem.uri);
                        }
                    }
                }
                break;
            }

            default:
                // Unknown group ids go to the superclass and skip the startService below.
                return super.onContextItemSelected(item);
        }

        // Only the actions that left an intent here start a service at this point.
        if (intent != null)
            startService(intent);

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio609986_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id set in their own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles them often. The
        // other buttons only need this activity as their listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button;

        button = (ImageButton) findViewById(R.id.prev);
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
        // Fixed size tells RecyclerView that adapter changes do not change the view's own size, so
        // it can skip a relayout on notifyDataSetChanged.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean haveState = false;
        if (savedInstanceState != null)
        {
            // These are restored before the playlist logic below, because showingTrackInfo and
            // pendingItem decide the maximum age passed to refreshPlaylist.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoMessage = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // haveState is true only when a track-info lookup was in flight. That forces a fresh
            // playlist load below.
            haveState = pendingItem != null;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoComment = savedInstanceState.getString("TrackInfoShoutcast");
            infoLocation = savedInstanceState.getString("TrackInfoLocation");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restoring through setTrackTitle puts the earlier title, or error text, back before
            // any broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so after recreation the autoplay request
        // is not repeated.
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was requested for autoplay.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startFromBeginning = false;

        // A load starts only when the manager is idle. Otherwise its broadcasts will deliver the
        // playlist.
        if (!Audio609986_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandability is decided from the track types and track files arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio609986_track_types, R.array.Audio609986_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // A max age of 0 forces a reload when restoring track-info state. Otherwise a
                // saved file up to 86,400,000 ms (24 h) old is accepted.
                refreshPlaylist(showingTrackInfo || haveState ? 0L : 86400000L);
            }
            else
            {
                // A non-expandable list is built here from the resource arrays. It uses the same
                // name, source and id as expandPlaylist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio609986/playlist_25";
                builder = builder.addTracks(this,
                        R.array.Audio609986_track_files,
                        R.array.Audio609986_track_titles,
                        R.array.Audio609986_track_descriptions,
                        R.array.Audio609986_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                // refreshList attaches the adapter. With no service connected yet, an autoplay
                // request waits for onServiceConnected.
                refreshList();
            }
        }
        else
        {
            // While the manager is busy, a fresh start recomputes the expandable flags. After
            // recreation they come from the bundle.
            if (savedInstanceState == null)
            {
                refreshNeeded = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio609986_track_types, R.array.Audio609986_track_files);
            }
            // An expansion already running restarts the spinner. With no menu yet, the request is
            // kept in refreshSpinning.
            if (Audio609986_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 tells applyThemeColors to take the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * showDialog calls this only when no dialog with that id is cached. removeDialog forces a
     * rebuild, which is why the track-info helpers remove dialog 2 before showing it again.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        final ProgressDialog dialog;
        Dialog dialog2;

        switch (id)
        {
        case DIALOG_TRACK_INFO:
            // Closing the dialog either way clears showingTrackInfo, so it is not shown again
            // after recreation.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // This screen's last line holds the track's location where others hold its description.
            ((TextView) trackInfoView.findViewById(R.id.description_heading)).setText(R.string.track_info_location);
            dialog2 = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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
            dialog = new ProgressDialog(this);
            dialog2 = dialog;
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the lookup, forgets the item and discards the
            // dialog, but only while a task exists.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Without a task, for example before onPrepareDialog started one, cancelling
                    // only closes the dialog and leaves pendingItem set.
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            break;

        default:
            dialog2 = super.onCreateDialog(id);
            break;
        }

        return dialog2;
    }

    /**
     * Runs every time a managed dialog is shown, including after recreation. Dialog 3 therefore
     * starts a new lookup each time it appears, and dialog 2 is refilled from the fields each
     * time.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        TextView textView;
        View heading1, line1;

        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Fields are filled only while showingTrackInfo is set. Each optional field hides
                // its heading, divider and text together when empty.
                if (showingTrackInfo && (trackInfoView != null)) {
                    /* Set track title */
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // For example, a null or empty infoTitle shows the track_has_no_title
                        // string instead.
                        textView.setText((infoTitle != null) && (infoTitle.length() > 0)
                                ? infoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    /* Set track artist */
                    heading1 = trackInfoView.findViewById(R.id.artist_heading);
                    line1 = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((infoArtist != null) && (infoArtist.length() > 0)) {
                        if (heading1 != null)
                            heading1.setVisibility(View.VISIBLE);

                        if (line1 != null)
                            line1.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(infoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading1 != null)
                            heading1.setVisibility(View.GONE);
                        if (line1 != null)
                            line1.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    /* Set track album */
                    heading1 = trackInfoView.findViewById(R.id.album_heading);
                    line1 = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((infoAlbum != null) && (infoAlbum.length() > 0)) {
                        if (heading1 != null)
                            heading1.setVisibility(View.VISIBLE);

                        if (line1 != null)
                            line1.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(infoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading1 != null)
                            heading1.setVisibility(View.GONE);
                        if (line1 != null)
                            line1.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    /* Set track year */
                    heading1 = trackInfoView.findViewById(R.id.year_heading);
                    line1 = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((infoYear != null) && (infoYear.length() > 0)) {
                        if (heading1 != null)
                            heading1.setVisibility(View.VISIBLE);

                        if (line1 != null)
                            line1.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(infoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading1 != null)
                            heading1.setVisibility(View.GONE);
                        if (line1 != null)
                            line1.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    /* Set track shoutcast */
                    heading1 = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line1 = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    // infoComment holds the stream status lines that showTrackInfo builds. The
                    // listener classes always blank it, so this block shows only for live streams.
                    if ((infoComment != null) && (infoComment.length() > 0)) {
                        if (heading1 != null)
                            heading1.setVisibility(View.VISIBLE);

                        if (line1 != null)
                            line1.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(infoComment);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading1 != null)
                            heading1.setVisibility(View.GONE);
                        if (line1 != null)
                            line1.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    /* Set track location */
                    heading1 = trackInfoView.findViewById(R.id.description_heading);
                    line1 = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    // Only the location block posts the saved scroll. With an empty location, no
                    // scroll is posted.
                    if ((infoLocation != null) && (infoLocation.length() > 0)) {
                        if (heading1 != null) {
                            heading1.setVisibility(View.VISIBLE);
                        }

                        if (line1 != null) {
                            line1.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(infoLocation);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog is laid out.
                            // trackInfoScrollY is the offset saved in onSaveInstanceState.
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
                        if (heading1 != null)
                            heading1.setVisibility(View.GONE);
                        if (line1 != null)
                            line1.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams are queried with StreamInfoTask unless the URI equals
                    // trackInfoMessage. In that case empty info is shown straight away.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            // The stream listener reports back through showTrackInfo with
                            // TrackInfo2 data, and codes -3 and -1 through trackInfoMessage.
                            StreamInfoTask task = new StreamInfoTask(new Audio609986$TrackInfoDownloadListener(this, item));
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // Empty info still goes through showTrackInfo, which posts the dialog
                            // switch to the handler, so dialog 3 is removed after this prepare
                            // call has finished.
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = item;
                        // Non-stream items use the loaded listener, which copies artist, album and
                        // year from a TrackInfo result.
                        TrackInfoListener callback = new Audio609986$TrackInfoLoadedListener(this, item);
                        // Asset paths get the playlist folder as a prefix when one is set. If
                        // openFd throws, the task is dropped and the item's own info is shown.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            infoTask = task;
                            try {
                                String fileName = item.uri;
                                String folderPath = playlist != null ? playlist.folder : null;
                                if ((folderPath != null) && !"".equals(folderPath))  {
                                    // For example, folder "music" and uri "a.mp3" open
                                    // "music/a.mp3" from the assets. With a null or empty folder,
                                    // the uri is opened as given.
                                    fileName = folderPath + "/" + fileName;
                                }
                                // openFd throws an IOException when the asset is missing or stored
                                // compressed, which sends the lookup to the fallback below.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            } catch (IOException e2) {
                                e2.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    // The fallback is posted so it runs after this prepare call
                                    // returns. It still removes dialog 3 and shows dialog 2 with
                                    // the item's own title and location.
                                    handler.post(new Audio609986$TrackInfoFallbackRunnable(this, item));
                                }
                            }
                        } else {
                            // All remaining items are read by RemoteInfoTask from their uri.
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item the progress dialog is removed and the failure told.
                    if (handler != null) {
                        handler.post(new Audio609986$TrackInfoErrorRunnable(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The content ad is loaded again into the same layout that onCreate uses.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // Cancelling the lookup stops its callback from reaching a destroyed activity's dialogs.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        // audioService is dropped here. The connection itself is unbound earlier, in onStop.
        audioService = null;

        // Stopping the blinker ends its ticks on the time view of this destroyed activity.
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The scroll row and the list's state are written whenever the screen leaves the
        // foreground, not only on stop.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On restart an expanded list is expanded again. A saved one is reloaded if older than 24
        // h.
        if (playlistExpandable)
        {
            AdManager.reset();
            // readStatus reports what the manager last did with the list. Statuses other than
            // EXPANDED and SAVED leave the list as it is.
            PlaylistStatus status = Audio609986_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                refreshPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the framework retains state across recreation; cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is saved so the lookup restarts after recreation (see haveState in
        // onCreate).
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        // Written even when null. The bundle then returns null for this key in onCreate.
        outState.putString("LastBad7Html", trackInfoMessage);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The offset read here is what onPrepareDialog posts back after recreation.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoComment);
        outState.putString("TrackInfoLocation", infoLocation);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The player type is re-read on each start, while the PLAYER_TYPE extras sent from this
        // class use 0.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bind while the first connection is still pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action only labels the intent: bindService binds and does not deliver it
            // as a start command, so onStartCommand does not see it from here.
            Intent i = new Intent("com.mivorio.dev805483.app912635.audio.action.START",
                                  null, this, AudioService.class);
            i.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed, and onServiceConnected completes the
            // setup.
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered once per start and unregistered in onStop. The null checks keep
        // them from being registered twice.
        if (audioReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.mivorio.dev805483.app912635.Audio609986.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio609986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio609986.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio609986.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio609986.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // The controls are redrawn before the service connects, showing the idle state until
        // onServiceConnected redraws them.
        refreshPlayerUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding
        // it.
        if (playlistExpandable && !Audio609986_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Clearing bindRequested lets the next onStart bind again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so the next setter looks them up again.
        titleView = null;
        seekBar = null;

        // The spinner stops and any pending spin request is dropped. onCreate or onRestart asks
        // for it again if the manager is still expanding or expands again.
        stopRefreshAnimation();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /* Hands the given playlist to the audio service, keeping the service's current track selected. */
    private void applyCurrentQueue(Playlist newPlaylist) {
        // Does nothing without a service or a new list.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.debugEnabled();
                // Only when the service's list differs from the old list but matches the new one
                // is the current track carried over. It uses the service's index if that still
                // points at its current item; otherwise it searches the new list by item, then by
                // URI.
                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    if (!audioServicePlaylist.isSameAs(newPlaylist))
                        return;

                    int index = audioServicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areEqual(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // For example, if the service was on index 4 and still points at its
                            // current item, 4 is kept. If that item now sits at 6 in the new list,
                            // indexOf finds 6. If it is gone by item and by URI, the index is -1,
                            // isValidIndex fails and the new list keeps its own index.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes the service's playback state.
                newPlaylist.playerState = audioService.getState();
            }
            // The service always receives the new list, with its start position reset.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * A textColor of -1 means the primary color is taken from the toolbar theme; any other value
     * is used as given. Called from onCreate with -1 and from onToolbarSwatchReady with the
     * swatch's text color.
     */
    private void applyThemeColors(int textColor)
    {
        if (textColor == -1)
        {
            int themeRes1 = ThemeUtils.resolveAttributeResource(this, R.attr.toolbar_theme);
            // If toolbar_theme does not resolve, primaryColor keeps its previous value.
            if (themeRes1 != 0)
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getTheme(this, themeRes1));
        }
        else
        {
            primaryColor = textColor;
        }
        // The secondary color defaults to the primary when the toolbar theme cannot be resolved.
        secondaryColor = primaryColor;

        int themeRes2 = ThemeUtils.resolveAttributeResource(this, R.attr.toolbar_theme);
        if (themeRes2 != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getTheme(this, themeRes2), primaryColor);
        }

        // Play, pause, prev, next, the title and both time texts take the primary color. The
        // shuffle and repeat indicators start in the secondary color, and their update methods
        // retint them by mode.
        ImageView iconView;

        iconView = (ImageView) findViewById(R.id.play);
        if (iconView != null)
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        iconView = (ImageView) findViewById(R.id.pause);
        if (iconView != null)
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView;

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);

        iconView = (ImageView) findViewById(R.id.prev);
        if (iconView != null)
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        iconView = (ImageView) findViewById(R.id.next);
        if (iconView != null)
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        iconView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iconView != null)
            iconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null)
            iconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(primaryColor);
    }

    /**
     * The EXPAND request runs in the manager service. Its result comes back later to
     * PlaylistManagerReceiver as PLAYLIST_EXPANDED, or as ERROR with a status.
     */
    private void expandPlaylist()
    {
        Intent i = new Intent("com.mivorio.dev805483.app912635.Audio609986.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio609986_PlaylistManager.class);
        // The list handed to the manager is built without tracks. The manager fills it from the
        // resource arrays passed below and saves it after expanding.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio609986/playlist_25";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // Set before startService, so the manager already holds this list when it handles EXPAND.
        Audio609986_PlaylistManager.setCurrentPlaylist(builder.build());
        // The manager receives resource ids, not the array contents.
        i.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Audio609986_track_files);
        i.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio609986_track_titles);
        i.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio609986_track_descriptions);
        i.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio609986_track_types);
        // Every manager request from this screen names the same JSON file.
        i.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio609986_playlist.json");
        i.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        startRefreshAnimation();
    }

    /**
     * maxCacheAge is 0 to force a reload, or 86,400,000 ms to accept a saved file up to a day old,
     * as passed from onCreate and onRestart.
     */
    private void refreshPlaylist(long maxCacheAge) {
        Intent i = new Intent("com.mivorio.dev805483.app912635.Audio609986.PlaylistManager.action.LOAD", null,
                this, Audio609986_PlaylistManager.class);
        i.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio609986_playlist.json");
        // The maximum age is in milliseconds.
        i.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
        startService(i);
    }

    private void refreshList() {
        if (recyclerView == null)
            return;

        // The adapter is created once, with this activity as its click and context-menu listener.
        // Later calls only point it at the new list.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio609986));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // The saved scroll position is restored after every adapter change.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0)
            {
                // For example, with autoPlayIndex 2 and the service paused on another list, track
                // 2 of this list starts. If the service is playing, nothing starts and the request
                // is still dropped.
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean isNewPlaylist = !playlist.isSameAs(audioServicePlaylist);
                // Autoplay starts only when the service is stopped, or paused on a different list,
                // so a track already playing is not interrupted. The request is consumed either
                // way.
                if (audioService.isStopped() || (audioService.isPaused() && isNewPlaylist))
                {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            }
            else if (!startFromBeginning)
                return;
            else
            {
                // With startFromBeginning set, track 0 starts under the same rule: the service is
                // stopped, or paused on another list.
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean isNewPlaylist = !playlist.isSameAs(audioServicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && isNewPlaylist))
                {
                    playTrack(0);
                }
            }

            // Clearing after either branch makes each request one-shot.
            startFromBeginning = false;
        }
    }

    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev805483.app912635.Audio609986.PlaylistManager.action.SAVE", null,
                this, Audio609986_PlaylistManager.class);
        i.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio609986_playlist.json");
        // The manager saves whatever list it holds as current, so this list is handed over first.
        Audio609986_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Shared preference file for the shuffle and repeat modes. It is separate from the
     * per-activity file that holds the scroll row.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev805483.app912635.AudioActivity", MODE_PRIVATE);
    }

    /**
     * valueOf throws if the stored name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences activityPrefs = getPrefs();

        // The stored name defaults to SEQUENTIAL. The fallbacks in getShuffleMode are reached only
        // when no preferences object is returned.
        return activityPrefs != null
                ? Playlist.ShuffleMode.valueOf(activityPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();

        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * valueOf throws if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences activityPrefs = getPrefs();

        // The stored name defaults to OFF, so getRepeatMode's fallbacks apply only without a
        // preferences object.
        return activityPrefs != null
                ? Playlist.RepeatMode.valueOf(activityPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();

        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    private void restoreListPosition() {
        // Activity.getPreferences uses a per-activity file, separate from the shared file that
        // holds the modes.
        SharedPreferences activityPrefs = getPreferences(MODE_PRIVATE);
        if (activityPrefs != null) {
            // Scrolls to the row stored by saveListPosition, or to row 0 if nothing was stored.
            int index = activityPrefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    private void saveListPosition() {
        if (layoutManager == null)
            return;

        // NO_POSITION, returned when no row is fully visible, is stored as 0.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION)
            index = 0;

        // For example, with rows 0 to 2 partly hidden and row 3 the first fully shown, 3 is
        // stored. listIndex is read back in restoreListPosition.
        SharedPreferences activityPrefs = getPreferences(MODE_PRIVATE);
        if (activityPrefs != null) {
            SharedPreferences.Editor editor = activityPrefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    // playlist.playerState must not be null here, because name() is called on it.
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously on the calling thread, here the main thread.
                editor.commit();
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        Intent intent = null;

        if (view == null)
            return;

        switch (view.getId()) {
            case R.id.play:
                // Play pushes this list to the service and plays its current index, or 0 without a
                // list.
                if (audioService != null) {
                    // Play always hands this list to the service, even while the service plays
                    // another list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    // For example, with row 5 selected the PLAY intent carries TRACK_INDEX 5.
                    // Without a list it carries 0.
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    // intent is cleared so the shared startService at the end does not send play a
                    // second time.
                    intent = null;
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio609986");
                }
                break;

            case R.id.pause:
                if (audioService != null)
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                break;

            case R.id.stop:
                if (audioService != null)
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                break;

            case R.id.prev:
                // While the service plays this list, prev and next go to the service. Otherwise
                // only the list's selection moves.
                if (isCurrentPlaylistPlaying()) {
                    // audioService is not null here, because isCurrentPlaylistPlaying is true only
                    // with a service.
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                } else {
                    if (playlist != null)
                    {
                        // previous and next only move the list's selection. The adapter redraws to
                        // show it, and nothing plays.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
                break;

            case R.id.next:
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                } else {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
                break;

            case R.id.indicator_shuffle:
                // Any mode other than SEQUENTIAL counts as on, so a tap turns it off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;

            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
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

            default:
                break;
        }

        if (intent != null)
            startService(intent);
    }

    private boolean canWriteSettings() {
        // WRITE_SETTINGS is a runtime grant from API 23 (M). Earlier versions grant it at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    private boolean hasPhone() {
        boolean canWrite = false;
        // With no telephony manager the device counts as having a phone. PHONE_TYPE_NONE counts as
        // no phone.
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null) {
            canWrite = true;
        } else {
            int phoneType = telephony.getPhoneType();
            canWrite = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }

        return canWrite;
    }

    /**
     * Stores the type and position, then asks before opening the settings screen. The result
     * arrives in onActivityResult under code 50. Any other answer clears the pending request.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        // pendingRequestCode holds the sound type, 1 to 3, not a request code of its own.
        pendingRequestCode = type;
        pendingItemPosition = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent i = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The settings screen opens for the package named in this Uri.
                                i.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                                // Started with code 50. onActivityResult checks the grant again on
                                // return instead of reading resultCode.
                                startActivityForResult(i, REQUEST_STORAGE_PERMISSIONS_CODE);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                    }
                });
    }

    /**
     * The sound type (1 to 3) doubles as the permission request code so onRequestPermissionsResult
     * can map the answer back.
     */
    private void requestSoundPermissionAndSet(int type, int positionInPlaylist) {
        // Storage permission is checked only after the write-settings grant. The fields stay set
        // while a permission answer is awaited.
        pendingRequestCode = type;
        pendingItemPosition = positionInPlaylist;
        int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // The rationale dialog is shown only when the system asks for it, typically after an
            // earlier refusal.
            if (shouldShowRequestPermissionRationale) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingRequestCode, still the sound type here, is passed
                                        // as the request code.
                                        ActivityCompat.requestPermissions(Audio609986.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingItemPosition = -1;
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingItemPosition = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                            }
                        });
            } else {
                // type is the request code, so onRequestPermissionsResult sees 1, 2 or 3.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // With the permission already held, the sound is set at once and the pending request
            // cleared.
            switch (type) {
                // Types 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any
                // other type sets nothing.
                case 1: {
                    setAudioAsSound(positionInPlaylist, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAudioAsSound(positionInPlaylist, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAudioAsSound(positionInPlaylist, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid index, not a live stream. A
     * ringtone also needs a phone.
     */
    private void setAudioAsSound(int positionInPlaylist, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An invalid position gives null and the could-not-get-item toast.
                AudioItem audioItem = playlist.isValidIndex(positionInPlaylist)
                    ? playlist.getItem(positionInPlaylist)
                    : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds are allowed without a phone. Only a ringtone
                    // is refused.
                    if (!hasPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // SetRingtoneService receives the item, the list's folder and the
                        // RingtoneManager type. Its RINGTONE_SET and ERROR actions are what
                        // SetRingtoneReceiver listens for.
                        intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            // getSoundTypeName throws for types other than the three RingtoneManager ones, and
            // every caller here passes one of those three.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_STORAGE_PERMISSIONS_CODE: {
                // canWriteSettings is checked again instead of reading resultCode.
                if ( canWriteSettings() ) {
                    // After returning from settings with the grant, the stored request resumes
                    // with its type and position.
                    if ((pendingRequestCode != -1) && (pendingItemPosition != -1)) {
                        // For example, a pending notification request (type 2, row 7) continues to
                        // the storage permission check for row 7.
                        requestSoundPermissionAndSet(pendingRequestCode, pendingItemPosition);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemPosition = -1;
                }
            }

            // Case 50 has no break, so its result also reaches the superclass here.
            default: {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty grantResults array counts as refused.
                if ( (grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
                    // The row comes from pendingItemPosition, set by requestSoundPermissionAndSet
                    // and cleared just below.
                    setAudioAsSound(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ( (grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
                    setAudioAsSound(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ( (grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
                    setAudioAsSound(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                // Other request codes belong to the superclass, and the pending fields are still
                // cleared below.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared whatever the answer.
        pendingRequestCode = -1;
        pendingItemPosition = -1;
    }

    private void showToast(final String text) {
        // Null or empty text shows nothing.
        if ((text == null) || (text.length() == 0))
            return;
        // One toast is reused, so quick taps replace its text instead of queuing.
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String extra) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // shuffle runs every time SHUFFLE is chosen, even if the list was already shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist audioList = audioService != null ? audioService.getPlaylist() : null;
        if (audioList != null) {
            audioList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when it does not hold the same items as this
                // list, which was already shuffled above.
                if (playlist == null || !audioList.hasSameItems(playlist))
                    audioList.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Storing the mode makes it take precedence over both lists in getShuffleMode from then
        // on.
        SharedPreferences activityPrefs = getPrefs();
        if (activityPrefs != null) {
            SharedPreferences.Editor editor = activityPrefs.edit();
            if (editor != null) {
                // Stored for getSavedShuffleMode, which reads it back with valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((extra != null) && (extra.length() > 0))
            showToast(extra);
    }

    /**
     * Unlike shuffle, repeat reaches the service through setRepeatMode rather than by editing the
     * service's list.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String extra) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences activityPrefs = getPrefs();
        if (activityPrefs != null) {
            SharedPreferences.Editor editor = activityPrefs.edit();
            if (editor != null) {
                // Stored for getSavedRepeatMode.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((extra != null) && (extra.length() > 0))
            showToast(extra);
    }

    /**
     * type must be one of the three RingtoneManager types; any other value throws.
     */
    private String getSoundTypeName(int type) {
        String name = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return name;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // colorResId holds a color value, not a resource id.
            int colorResId;
            switch (mode) {
                // SHUFFLE keeps the current drawable and tints it primary. SEQUENTIAL resets the
                // drawable and tints it secondary.
                case SHUFFLE: {
                    colorResId = primaryColor;
                    break;
                }
                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorResId = secondaryColor;
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            indicator.setColorFilter(colorResId, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int colorResId;
            // ONE_TRACK swaps in the repeat-one icon. ALL_TRACKS and OFF use the plain repeat icon
            // and differ only in tint, primary against secondary.
            switch (mode) {
                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    colorResId = primaryColor;
                    break;
                }
                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorResId = primaryColor;
                    break;
                }
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorResId = secondaryColor;
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            indicator.setColorFilter(colorResId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Does nothing until setCurrentTime has looked up currentTimeView.
     */
    private void stopBlinking()
    {
        // Visibility is restored because the blinker may stop while the view is invisible.
        if ((blinker != null) && (currentTimeView != null))
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTrackTitle(String text) {
        // statusText keeps the shown title for onSaveInstanceState and for the placeholder checks.
        statusText = text;
        // The view is looked up lazily. playTrack and onStop clear it to force a new lookup.
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Formats milliseconds with TimeFormatter, the same formatter refreshPlayerUi uses for both
     * times.
     */
    private static String getTimeText(int miliseconds)
    {
        return TimeFormatter.formatMillis(miliseconds);
    }

    /**
     * Also caches currentTimeView, which the blinker and stopBlinking need. Until the first call,
     * both do nothing.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * True only for MEDIA_MOUNTED, so read-only media count as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        boolean mounted = false;
        mounted = Environment.MEDIA_MOUNTED.equals(state);
        return mounted;
    }

    /* Builds the share text: title with artist, album and year details, plus the URL for linkable items. */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // For example, title T with artist A, no album and year Y gives "T (A, Y)". With
                // none of the three, the title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // title is non-empty here, so a URL item gives the title, a space and the uri.
                text = item.isUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // Without a title the uri alone is used. With neither, listening_to is filled with
                // an empty string.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions from the adapter are ignored.
        if (position < 0)
            return;
        // A row tap always plays that row, even while the service plays another list.
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio609986");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Group id is the action and item id is the position, decoded in onContextItemSelected.
        // The ringtone entry also requires a phone.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // The track-info entry appears only when the item exists. The sound and share
                // entries appear for any valid position.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhone())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * This checks list identity through isSameAs, not whether the service is actually playing, so
     * a paused or stopped service on this list also counts.
     */
    private boolean isCurrentPlaylistPlaying() {
        if ((audioService != null) && (playlist != null))
            return playlist.isSameAs(audioService.getPlaylist());

        return false;
    }

    private boolean isNewBadHtml(String uri) {
        // True only for a non-null URI that differs from trackInfoMessage.
        return uri != null && !uri.equals(trackInfoMessage);
    }

    private void playTrack(int index) {
        // The index is set on the list before any early return, so selection moves even without a
        // service.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // The item is read through the adapter, so without an adapter, or at an index the adapter
        // cannot supply, nothing plays.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item == null)
            return;

        if (audioService == null)
            return;

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
        startService(intent);

        // titleView is cleared so the next setTrackTitle looks it up again. An unbound service is
        // bound using the same play intent.
        titleView = null;
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlayerUi();
        }
    }

    private void refreshPlayerUi() {
        // The seek bar is looked up on every call because onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The idle display applies when no service is bound or the service is playing another
            // list.
            if ((audioService == null) || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // For example, a 180,000 ms track gives the seek bar a max of 180000 and a
                    // total time formatted from the same number.
                    int duration = audioService.getDuration();
                    String time = "0:00";
                    // Seek bar max and progress are both in milliseconds.
                    seekBar.setMax(duration);
                    // The service's title replaces the shown one only when none is set or it is
                    // the placeholder.
                    if ((titleView == null) ||
                            (statusText == null) ||
                            statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    // The duration variable is reused for the position. A position of -1 shows
                    // 0:00 and an empty bar.
                    duration = audioService.getCurrentPosition();
                    if (duration != -1) {
                        seekBar.setProgress(duration);
                        time = TimeFormatter.formatMillis(duration);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);

                    duration = audioService.getDuration();
                    time = "0:00";
                    if (duration != -1)
                        time = TimeFormatter.formatMillis(duration);
                    setTotalTime(time);

                    // Restarts the once-per-second progressUpdater while playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each redraw, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                            int progress, boolean fromUser) {
                        // Only user drags seek, and only while this list is the one playing.
                        if (!fromUser || (audioService == null)) {
                            return;
                        }

                        boolean isCurrent = isCurrentPlaylistPlaying();
                        if (isCurrent) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(getTimeText(progress));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // updatePlayPauseButtons also requires this list to be the playing one before it
                // shows pause.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while this list is playing; play and pause are never visible together.
        boolean playing = isPlaying && isCurrentPlaylistPlaying();
        // The buttons are looked up only if onCreate did not find them.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private static String getAnalyticsEventName()
    {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * One listener serves OK and Cancel and tells them apart by BUTTON_POSITIVE or
     * BUTTON_NEGATIVE. Back or a tap outside the dialog goes to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void startRefreshAnimation() {
        // With no menu item yet, the request is kept in refreshSpinning and onCreateOptionsMenu
        // starts it later.
        if (refreshItem != null) {
            // Expanding the refresh item's action view starts the spin. stopRefreshAnimation
            // collapses it again.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // The pending flag is cleared whether or not a menu item exists.
        refreshSpinning = false;
    }

    private void showTrackInfo(final AudioItem item, final TrackInfo2 metadata) {
        // The task and item are cleared at once, on the caller's thread, so a later cancel of
        // dialog 3 finds no task to stop.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            // The dialog work is posted to the main-thread handler, so this method can be called
            // from a callback running on another thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastText;
                    // Metadata equal to TrackInfo2.empty() by identity shows only the item title.
                    if ( (metadata == null) ||
                            (metadata == TrackInfo2.empty()) ) {
                        infoTitle = item.title;
                        shoutcastText = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        // A song title is added below the item title after one blank line.
                        infoTitle = metadata.getSongTitle().length() > 0
                                ? item.title + newline + newline + metadata.getSongTitle()
                                : item.title;
                        // The stream block has one line each for status, listeners, peak, max and
                        // bitrate.
                        shoutcastText = getString(metadata.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners,
                                        metadata.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) + newline +
                                getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    }
                    infoComment = shoutcastText;
                    // Stream info has no artist, album or year, so those fields are emptied.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoLocation = item.location;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2 is not removed first here, so a cached dialog is reused and
                    // onPrepareDialog refills it from these fields.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    // The steps this screen's track-info classes take around filling the fields.

    static void showTrackInfo(Audio609986 screen, AudioItem item, TrackInfo2 info) {
        // Static bridge so the separate helper classes can reach the private instance method.
        screen.showTrackInfo(item, info);
    }

    /** Ends the lookup: no task or item is left waiting. */
    static void endTrackInfoLookup(Audio609986 screen) {
        screen.infoTask = null;
        screen.pendingItem = null;
    }

    /** Drops an info dialog built for earlier fields, so showDialog builds it from the new ones. */
    static void dropTrackInfoDialog(Audio609986 screen) {
        screen.removeDialog(DIALOG_TRACK_INFO);
    }

    /** The info dialog opens at its top. */
    static void resetTrackInfoScroll(Audio609986 screen) {
        screen.trackInfoScrollY = 0;
    }
}
