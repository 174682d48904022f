/*
 * Ties one playlist to the shared AudioService and keeps the screen's controls in step with it.
 * The playlist field is filled either directly in onCreate or by Audio483659_PlaylistManager,
 * whose broadcasts reach PlaylistManagerReceiver and are merged into the service's list.
 * AudioService broadcasts reach AudioServiceReceiver, which drives the title, times, seek bar and
 * play/pause buttons. onStart binds the service and registers the receivers, and onStop saves the
 * list, unbinds and unregisters them, so the receivers act only between the two. Track info flows
 * from a context entry through progress dialog 3, a background task and its listener to dialog 2.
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
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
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
 * Screen for one audio playlist: a track list with player controls bound to the shared
 * AudioService, plus per-track ringtone, share and cache actions. The playlist comes from a stored
 * file through Audio483659_PlaylistManager or is built from resource arrays.
 */
public class Audio483659 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.TrackMenuListener,
        PlaylistViewHolder.ItemClickListener,
        PlaylistViewHolder.TrackMenuListener {

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered with the local broadcast manager in onStart and unregistered in onStop, so it
     * updates the controls only while the screen is started. It writes through the cached view
     * fields, and some of these are null after onStop until they are looked up again.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The audio service is shared, so every broadcast is ignored unless the service is
            // playing this screen's playlist. Otherwise another screen's track would drive these
            // controls.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);

                // stateName must be the exact name of a PlaybackState constant. valueOf throws on
                // null or on an unknown name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Playing rebuilds the controls through refreshPlayerUi. That call also posts
                    // progressUpdater again, whose chain ended when playback last left the playing
                    // state.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused makes the current time blink. Every other handled state stops the
                    // blinking and leaves the label visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // onStop drops the seek bar reference, so it may need to be looked up
                        // again here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        // The label is reset here because progressUpdater reposts itself only
                        // while the service is playing, so no later tick moves the time back to
                        // the start.
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked unless it already shows the no-track text, so a
                        // stopped player does not keep showing the last track.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // A track being prepared takes its title from the service at once. Pause is
                    // shown, provided this playlist is the service's, and progress and time start
                    // from zero until refreshPlayerUi reads the real position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }

                // Rows show per-track playback state, so the whole list is redrawn on every state
                // change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                // The service's pushed positions move the seek bar alongside the local
                // progressUpdater polling. A missing SEEK_POSITION extra reads as 0, and
                // TimeFormatter turns the value into the label text.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The text set here becomes statusText, which later decides whether
                // refreshPlayerUi may replace the title.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no-track string. While the service is stopped,
                // a real title is replaced by an empty one, which matches the Stopped handling
                // above.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null)
                        && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null)
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED is excluded by the condition above and so takes no action. Only
                // ERROR reaches this point, and a missing message leaves the current title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives Audio483659_PlaylistManager broadcasts. The playlist itself is read from the
     * manager's static getLoadedPlaylist slot, not from the intent, so each branch reads the slot
     * as soon as its broadcast arrives.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.Audio483659.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. isSamePlaylist compares against
                // the current field, so computing it later would test the service against the
                // newly loaded object. It is true when the service has no playlist yet or already
                // holds this screen's playlist, and it decides below whether the service is
                // switched to the new list.
                boolean hasServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // The modes are read before the swap. getRepeatMode and getShuffleMode can fall
                // back to the playlist field, so reading them afterwards could pick up the loaded
                // file's modes instead of the ones in use.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A null result keeps the current list, and the rest of the branch, including the
                // save, is skipped.
                Playlist newPlaylist = Audio483659_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The captured modes overwrite whatever modes the loaded file carried. The
                    // user's current choice therefore survives a reload.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The field already points at the loaded list here, so mergeServicePlaylist
                    // compares the service's list with it and carries the service's current track
                    // over.
                    mergeServicePlaylist(playlist);
                    // refreshList swaps the adapter's list, restores the scroll position, and can
                    // also serve a pending AutoPlayTrack or first-track play once the service is
                    // bound.
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Only the load path saves here. The expand path asks the manager to save
                    // through SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (hasServicePlaylist) {
                        // hasServicePlaylist can be true only with a non-null service, so
                        // audioService is safe to use here even though the flag was computed
                        // before the swap.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // After the service holds the new list, refreshPlayerUi enables or disables
                    // the controls. A service already paused on this list then gets the blinking
                    // time label, which is otherwise started only by a Paused broadcast.
                    refreshPlayerUi();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.Audio483659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so it is rebuilt from the track resource
                // arrays. PLAYLIST_EXPANDED arrives when that is done.
                expandPlaylist();
            } else if ("com.mivorio.dev805483.app912635.Audio483659.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same order as the loaded case: whether the service is on this playlist, and both
                // modes, are captured before the field is replaced.
                boolean hasServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The expanded list is read from the same static slot that expandPlaylist filled
                // with its template before starting the manager.
                Playlist newPlaylist = Audio483659_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Unlike the load branch, no savePlaylist call follows. The expand request
                    // itself carries SAVE_AFTER_EXPANDING.
                    mergeServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (hasServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops whether or not the manager produced a playlist.
                stopRefreshProgress();
            } else if (!"com.mivorio.dev805483.app912635.Audio483659.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev805483.app912635.Audio483659.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant. A missing extra leaves the
                // spinner as it is.
                String statusName = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        // Only a failed expand stops the spinner, since expandPlaylist started it.
                        // Other error statuses change nothing on screen.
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

    /**
     * Background pass that reconciles the cache service's per-track records with the files on
     * storage and with the player state. doInBackground returns true when any record changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * doInBackground dereferences this without a check, so it must be set before the task
         * runs.
         */
        Audio483659 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object params[]) {
            // Set on any record change, so onPostExecute redraws the list once at the end instead
            // of once per track.
            boolean refreshList = false;
            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // list is left as it is.
            if ((activity.playlist == null) || (activity.audioCacheService == null)) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                return refreshList;
            }

            // Both storage checks are taken once per run. While storage is not mounted, every
            // cached file counts as missing.
            boolean isSDMounted = StorageUtils.isStorageMounted();
            // Write permission only decides whether queued downloads are started. The file checks
            // depend on the mounted flag alone.
            boolean havePermission = StorageUtils.canWriteStorage();
            AudioItem currentTrack;
            // isPlaylist is assigned only in the service branch, which is the only place it is
            // read.
            boolean isPlaylist;
            if (activity.audioService != null) {
                // The service's current item is used only when the service plays this playlist.
                // Otherwise an empty item is compared, so no row counts as the current track.
                isPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                if (isPlaylist) {
                    currentTrack = activity.audioService.getCurrentItem();
                } else {
                    currentTrack = AudioItem.empty();
                }

                // The count is read once, so the loop visits exactly the rows present when the
                // pass began. Null items are skipped.
                int count = activity.playlist.getCount();
                for (int i = 0; i < count; ++i) {
                    // Cancellation is checked before each track, so onStop can end a long pass
                    // early. Tracks already processed keep their changes.
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }

                    String uri = audioItem.uri;
                    boolean isCurrentTrack = audioItem.isSameAs(currentTrack);

                    if (activity.audioCacheService.isInCache(uri)) {
                        // isInCache is checked first, so a record is expected here, and its fields
                        // are read without a null check.
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                        // A retained record loses its retained flag when its file name is empty or
                        // its file no longer exists.
                        if (cacheItem.retained) {
                            boolean isFileGood = false;
                            // A file counts as good only when storage is mounted, the record has a
                            // non-empty file name, and a file exists at getFilePath(fileName). For
                            // example, an unmounted card marks every retained record as missing.
                            if (isSDMounted && (activity.audioCacheService != null)) {
                                if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                    File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                    if (file.exists()) {
                                        isFileGood = true;
                                    }
                                }
                            }
                            if (!isFileGood) {
                                activity.audioCacheService.setRetained(uri, false);
                                refreshList = true;
                            }
                        } else {
                            // A downloaded record that is not yet retained is settled one way or
                            // the other. It is retained when its file exists and reset to NONE
                            // when it does not. Either change requests a redraw.
                            boolean wasDownloaded = (cacheItem.status == CacheItem.CacheState.DOWNLOADED);
                            if (wasDownloaded) {
                                boolean isFileGood = false;
                                if (isSDMounted && (activity.audioCacheService != null)) {
                                    if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                        File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            isFileGood = true;
                                        }
                                    }
                                }
                                if (!isFileGood) {
                                    // Didn't exist (removed externally) so remove from cache
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                } else {
                                    // Downloaded item exists so retain it
                                    activity.audioCacheService.setRetained(uri, true);
                                }
                                refreshList = true;
                            }
                        }

                        CacheItem.CacheState status = cacheItem.status;
                        // Queued downloads start only with write permission, and only for remote
                        // tracks that are not live streams.
                        if (havePermission && status == CacheItem.CacheState.QUEUED) {
                            if (audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                                // The download is requested straight from this background pass
                                // through the bound cache service.
                                activity.audioCacheService.download(audioItem.uri, false);
                            }
                        } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                            // A PLAYING or STREAMING mark is cleared to STOPPED on every track
                            // except the one the service is playing from this playlist. This
                            // removes marks left from earlier sessions.
                            boolean okToSet = (!isPlaylist || !isCurrentTrack);
                            if (okToSet) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                refreshList = true;
                            }
                        }
                    }
                    // The current track's record mirrors the service: STREAMING or PLAYING while
                    // playing, PAUSED while paused. A stopped service leaves the record unchanged.
                    if (isPlaylist && isCurrentTrack) {
                        // This step runs whether or not the current track had a cache record.
                        // Playback therefore marks the track in the cache service even when no
                        // file was downloaded.
                        if (activity.audioService.isPlaying()) {
                            boolean isStreaming = activity.audioService.isStreaming();
                            activity.audioCacheService.setStatus(uri, isStreaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            refreshList = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            refreshList = true;
                        }
                    }
                }
            } else {
                // Without the audio service only the file checks run, and play-state marks are
                // left untouched.
                int count = activity.playlist.getCount();
                for (int i = 0; i < count; ++i) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }

                    String uri = audioItem.uri;

                    // Tracks with no cache record are skipped here, because without the service
                    // there is no play state to mirror onto them.
                    if (!activity.audioCacheService.isInCache(uri)) {
                        continue;
                    }

                    CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                    if (cacheItem.retained) {
                        boolean isFileGood = false;
                        if (isSDMounted && (activity.audioCacheService != null)) {
                            if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                if (file.exists()) {
                                    isFileGood = true;
                                }
                            }
                        }
                        if (!isFileGood) {
                            activity.audioCacheService.setRetained(uri, false);
                            refreshList = true;
                        }
                    } else {
                        boolean wasDownloaded = (cacheItem.status == CacheItem.CacheState.DOWNLOADED);
                        if (wasDownloaded) {
                            boolean isFileGood = false;
                            if (isSDMounted && (activity.audioCacheService != null)) {
                                if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                    File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                    if (file.exists()) {
                                        isFileGood = true;
                                    }
                                }
                            }
                            if (!isFileGood) {
                                // Didn't exist (removed externally) so remove from cache
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            } else {
                                // Downloaded item exists so retain it
                                activity.audioCacheService.setRetained(uri, true);
                            }
                            refreshList = true;
                        }
                    }
                }
            }
            // Also returned when the pass was cancelled part way, so changes already made still
            // get one redraw, unless onPostExecute finds the task cancelled.
            return refreshList;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so this cast cannot fail.
            boolean refreshList = (Boolean) result;
            // A cancelled task does not touch the views, which may already be detached after
            // onStop.
            if (!isCancelled()) {
                // Only the adapter is notified. The playlist object itself is not changed by this
                // pass, only the cache service's records.
                if (refreshList && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Request code for the ringtone. Codes +1 and +2 are the notification and alarm sounds, equal
     * to their sound types.
     */
    private static final int FILE_SAVE_GRANTED = 1;
    /**
     * Request code for the write-settings screen, kept apart from codes 1 to 3.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    /**
     * Named preferences file that holds the shuffle and repeat modes. The list position and player
     * state go to getPreferences instead.
     */
    private static final String prefName = "com.mivorio.dev805483.app912635.AudioActivity";
    /**
     * Keys in the named getPrefs file. The stored values are enum names, which
     * readSavedShuffleMode and readSavedRepeatMode turn back with valueOf.
     */
    private static final String prefShuffleMode = "PLAYLIST_MODE";
    private static final String prefRepeatMode = "REPEAT_MODE";
    /**
     * Keys in the activity's own getPreferences file, written together by saveListPosition.
     * restoreListPosition reads listIndex back.
     */
    private static final String prefListIndex = "listIndex";
    private static final String prefPlayerState = "playerState";
    private static final String prefCurrentTrack = "currentTrack";
    private static boolean enabled = true;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Last toolbar swatch applied as the music controls background. It is set only when
     * onToolbarSwatchReady supplies a value other than -1.
     */
    private int swatchColor;
    /**
     * Saved as StatusText in onSaveInstanceState and shown again in onCreate before the service
     * reconnects.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and set to null only in onDestroy. It keeps its value after the
     * unbind in onStop, so a non-null value alone does not show that the service is still bound.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered: onStart creates and registers it, and onStop unregisters
     * it and sets it to null. The two receivers below follow the same rule.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set by cacheConnection. When it is null, the cache actions in onContextItemSelected fall
     * back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate, before onStart registers the receivers with it and onStop unregisters
     * them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and set to null in onStop, so a pass never outlives the started state.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * View inflated for the current dialog 2. onCreateDialog replaces it on every build, and
     * onPrepareDialog and onSaveInstanceState read it.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the info dialog's scroll view. It is saved across recreation, reapplied
     * when the description is shown, and reset to 0 for each new lookup.
     */
    int trackInfoScrollY = 0;
    /**
     * Texts for the sections of dialog 2, filled by showTrackInfo and the track-info helper
     * classes. A null or empty value hides its section in onPrepareDialog.
     */
    String trackInfoTitle = null;
    String trackInfoAlbum = null;
    String trackInfoArtist = null;
    String trackInfoYear = null;
    String trackInfoShoutcast = null;
    String trackInfoDescription = null;
    /**
     * Item whose info is being fetched. It is set from the context menu, cleared when the lookup
     * ends or is cancelled, and saved as GettingTrackInfo across recreation.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running lookup. It is cancelled when dialog 3 is cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile, so a value written on another thread is visible to isNewHtml. It is saved
     * and restored under the LastBad7Html key.
     */
    volatile String lastBadSource;
    /**
     * Decides between the manager path and the direct build in onCreate. It also enables saving in
     * onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both the service and the list are ready. onServiceConnected or
     * refreshList serve it and clear it.
     */
    private boolean pendingPlayFirst;
    /**
     * Set when the activity hands over a non-configuration instance, and cleared in onPause.
     */
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh entry. It is null before the menu is built and whenever the list cannot
     * be expanded.
     */
    private MenuItem refreshItem;
    /**
     * Saved across recreation as StartProgressWhenActionReady.
     */
    private boolean progressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh entry. onCreate sets it from
     * playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 should be showing. Its OK button and cancel clear it, and
     * onPrepareDialog fills the sections only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The list shown on screen. A manager broadcast can replace it, and so can the service's own
     * instance in onServiceConnected, so other code should not hold on to an older reference.
     */
    private Playlist playlist;
    private AdController adController;
    /**
     * Views cached on first lookup by the setters. onStop drops seekBar and trackTitleView, so
     * those two are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to AppUtils.getTitle when a share has no track text to use.
     */
    int defaultTitleRes = -1;
    /**
     * -1 means no sound choice is pending. Otherwise the value is 1, 2 or 3, and pendingTrackIndex
     * holds the track.
     */
    private int pendingPermissionType = -1;
    /**
     * Row the pending sound choice applies to. It is always set and cleared together with
     * pendingPermissionType.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Colours for the player icons and labels. applyThemeColors sets them before the icon updaters
     * use them.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects.
     */
    private boolean serviceBound = false;
    /**
     * Set from bindService until onStop, so bind requests are not repeated.
     */
    private boolean bindPending = false;
    /**
     * Switches for the context-menu sound and share entries. Each is checked both when the menu is
     * built and when an entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share entry is kept.
     */
    private boolean showShare = true;
    /**
     * The visibility the blink runnable applies next to the current time label. It flips on each
     * tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted to it run on that
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track from the AutoPlayTrack extra, played once the service and the list are both ready. -1
     * means none.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * Connection for AudioService, bound in onStart and in playTrack and unbound in onStop.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the running service instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // bindPending is left set here. onStop clears it together with serviceBound.
            serviceBound = true;

            // The controls are refreshed first so they reflect the service's state before the
            // playlist hand-off below.
            refreshPlayerUi();

            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Nothing is handed over before the list exists. A list that arrives later from the
            // manager reaches the service through PlaylistManagerReceiver.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this screen's list without
                // resuming. Binding alone therefore never starts playback.
                if (servicePlaylist == null || servicePlaylist.getCount() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeOnStart(false);
                } else {
                    // When the service already plays this same playlist, its instance is adopted.
                    // The screen and the service then share one current index and one order.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);

                        // The adapter is pointed at the adopted instance, so rows show the
                        // service's current index and order.
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A track requested through the AutoPlayTrack extra takes precedence over playing
                // the first track. Both requests are cleared once served.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    pendingPlayFirst = false;
                } else if (pendingPlayFirst) {
                    playTrack(0);
                    pendingPlayFirst = false;
                }
            }

            // The indicator icons are drawn from the current modes once the service state is
            // known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. While connected, the cache actions call the service
     * directly instead of sending intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The global cache file name is fixed. The per-screen name carries this screen's
            // prefix, as the playlist file name does.
            audioCacheService.setGlobalCacheFile("audio_cache.dat");
            audioCacheService.setCacheFile("Audio483659_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioCacheService keeps its last reference after a disconnect, as audioService does.
            // Only the flag changes.
            cacheBound = false;
            adController = null;
        }
    };

    // Toggles the current time label while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Nothing happens while the label has not been looked up yet. stopBlinking forces the
            // label visible when it ends the blinking.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reposts itself every 1000 ms through the seek bar while the service is playing. Once
     * playback pauses or stops the chain ends, and refreshPlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            // A null seek bar, as after onStop, ends the chain without reposting.
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // A position of -1 means the service has none to report, and the label then reads
                // 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    // SeekBar clamps a progress below its minimum, so -1 shows as the start of the
                    // bar.
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * True for any non-null value that differs from the last one recorded as bad. A null value is
     * never new.
     */
    private boolean isNewHtml(String html) {
        // For example, with lastBadSource "x", the value "y" is new and "x" is not.
        return (html != null && !html.equals(lastBadSource));
    }

    /**
     * Builds the share text. Album, artist and year follow the title in brackets, in that order,
     * and empty ones are skipped. For example, title "Song", artist "Band" and year "1999" give
     * "Song (Band, 1999)". Without a title the URI is used alone. The result always passes through
     * the listening_to format string.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                if (haveAlbum || haveArtist || haveYear) {
                    nowPlaying = title + " (";
                    // For example, album "A", artist "B" and no year give "Song (A, B)". The album
                    // always comes first when present.
                    if (haveAlbum) {
                        nowPlaying += album;
                        if (haveArtist) {
                            nowPlaying += ", " + artist;
                        }

                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (haveArtist) {
                        nowPlaying += artist;
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }
                // When the item allows its URI to be shared, the URI follows after a space.
                if (audioItem.shouldShareUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            } else {
                // With no title, the URI alone is used. An item with neither gives an empty
                // argument to listening_to.
                String nowPlayingText = audioItem.uri;
                if (nowPlayingText != null && nowPlayingText.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * type is 1, 2 or 3 for ringtone, notification or alarm sound. It doubles as the permission
     * request code, which onRequestPermissionsResult matches against FILE_SAVE_GRANTED, +1 and +2.
     * The pending fields keep the choice while the permission dialog is open.
     */
    private void setSoundWithPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // The explanation dialog is shown when the system reports that the user declined
            // before. The system request follows only after a positive answer.
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingPermissionType when the
                                // button is pressed, so it is whatever choice is pending at that
                                // moment.
                                android.support.v4.app.ActivityCompat.requestPermissions(Audio483659.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Any answer other than positive drops the pending choice, and so
                                // does cancelling. A later result then cannot act on it.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // The type maps to a RingtoneManager constant here. An unknown type sets nothing, yet
            // it still clears the pending choice below.
            switch (type) {
                case 1:
                    setRingtone(trackIndex, android.media.RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, android.media.RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Also cleared after direct use, so a stale choice never runs again.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * maxAgeMillis goes to the manager with the load request. Callers pass 86,400,000 ms (24
     * hours), or 0 while track info is being restored. The file name must match the one
     * savePlaylist and expandPlaylist use.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio483659.PlaylistManager.action.LOAD", null, this, Audio483659_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483659_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // Results are handled by PlaylistManagerReceiver, which listens for the manager's LOADED
        // and NOT_LOADED broadcasts.
        startService(intent);
    }

    // The steps the track-info classes (Audio483659$TrackInfoDownloadListener...) take around filling the fields.

    /** Shows a stream's info for the item it was asked about. */
    static void showTrackInfo(Audio483659 screen, AudioItem item, DownloadResult result) {
        screen.showTrackInfo(item, result);
    }

    /** Ends the lookup, so onSaveInstanceState no longer records one in progress. */
    static void resetTrackInfo(Audio483659 screen) {
        screen.trackInfoTask = null;
        screen.gettingTrackInfoItem = null;
    }

    /** Drops an info dialog built for earlier fields, so showDialog builds it from the new ones. */
    static void refreshTrackInfo(Audio483659 screen) {
        screen.removeDialog(2);
    }

    /** The info dialog opens at its top. */
    static void prepareTrackInfoDialog(Audio483659 screen) {
        screen.trackInfoScrollY = 0;
    }

    /**
     * Reached from the metadata listener. The work is posted to the handler so the dialogs change
     * on the thread that created this activity. Clearing the task fields first marks the fetch as
     * finished.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than only dismissed, so the next
                    // request builds a new one.
                    removeDialog(3);
                    // The empty case is matched by reference against DownloadResult.empty(), the
                    // value onPrepareDialog passes for a URI already recorded as bad. That case
                    // shows only the item's title and description.
                    if (result == null || result == DownloadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        // A stream's song title is added under the item title after a blank line.
                        // For example, "Station" and "Live Set" give "Station", then an empty
                        // line, then "Live Set".
                        trackInfoTitle = ((result.getSongTitle().length()) > 0) ?
                                (item.title + newLine + newLine + result.getSongTitle()) : item.title;

                        // A non-zero stream status reads as online.
                        trackInfoShoutcast = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        // Each status line is its own formatted string joined by the system line
                        // separator. This gives five lines: status, current and unique listeners,
                        // peak, maximum and bitrate.
                        trackInfoShoutcast += newLine;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        trackInfoShoutcast += newLine;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners);
                        trackInfoShoutcast += newLine;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, result.maxListeners);
                        trackInfoShoutcast += newLine;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // Stream metadata has no artist, album or year, so those sections are hidden
                    // in the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog reuses dialog 2 if it was already built. onPrepareDialog then
                    // refills its sections from the fields set above.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shuffle on draws the icon in the active colour. Off restores the plain shuffle drawable in
     * the inactive colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton icon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            switch (mode) {
                case SHUFFLE:
                    // SHUFFLE keeps the drawable the button already has and only recolours it.
                    icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The local list is reshuffled when shuffle is turned on. The service's list is reshuffled
     * only when its order no longer matches the local list, which has just been shuffled. The mode
     * is saved with commit, which writes synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Without a local list, the service list counts as different and is always
                // reshuffled.
                boolean samePlaylSt = (playlist != null) ? servicePlaylist.hasSameOrder(playlist) : false;
                if (!samePlaylSt) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefShuffleMode, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat one uses its own drawable. Repeat all and off share the repeat drawable and differ
     * only in colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            switch (mode) {
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode goes to the service, to the local list and to the preferences, so it survives a
     * restart and a later reload.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            // The service takes the mode through its setter, while the local list's field is
            // assigned directly.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefRepeatMode, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener handles both buttons and tells them apart by its which argument. Cancelling the
     * dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener dialogListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, dialogListener).setNegativeButton(android.R.string.cancel, dialogListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing and while the
     * service holds this screen's playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        // The buttons are looked up once and kept. Unlike trackTitleView and seekBar, they are not
        // dropped in onStop.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens the system screen where the user lets this app modify system settings. The result
     * returns to onActivityResult under WRITE_SETTINGS_REQUEST, which retries with the pending
     * choice.
     */
    private void requestWriteSettings(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI opens the write-settings page for this app directly.
                        intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Hands the loaded playlist to the audio service, keeping the track it is currently on
    private void mergeServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginMerge();
                // This step applies when the service's list does not match the current field but
                // is the same playlist as the new one. The service's position is then carried over
                // to the new list.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // A service on a different playlist is left alone and keeps its own list.
                        return;
                    }
                    // For example, if the service's index is 3 but its item 3 is not the item it
                    // is playing, that item is looked up in the new list. If it is found at 5, the
                    // new list's current index becomes 5.
                    int idx = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only while it still points at the item the
                    // service is playing. Otherwise the item is looked up in the new list, first
                    // as an item and then by URI. A result of -1 means it was not found.
                    if (idx == -1 || !AudioItem.areSame(servicePlaylist.getItem(idx), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            idx = newPlaylist.indexOfItem(audioItem);
                            if (idx == -1) {
                                idx = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            idx = -1;
                        }
                    }
                    // An index that is not valid in the new list leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(idx)) {
                        newPlaylist.setCurrentIndex(idx);
                    }
                }
                // The new list takes the service's playback state, which saveListPosition later
                // stores.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Reached when the service had no list or a matching one, so after this the service
            // holds the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * A single toast is reused, so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private void showToast(String message) {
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

    /**
     * colorToolbar of -1 means no toolbar colour was supplied, and the primary text colour of the
     * toolbar theme is used instead when that theme attribute is set. The inactive colour is the
     * theme's secondary text colour derived from the active one, or the active colour itself when
     * there is no toolbar theme.
     */
    private void applyThemeColors(int colorToolbar) {
        if (colorToolbar == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                // The toolbar theme's primary text colour becomes the active colour.
                int mainColorPrimary = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeColors(this, toolbarTheme));
                activeColor = mainColorPrimary;
            }
        } else {
            activeColor = colorToolbar;
        }

        // With no colour supplied and no toolbar theme, activeColor keeps its earlier value, and
        // the inactive colour copies it.
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeColors(this, toolbarTheme), activeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the inactive colour. updateShuffleIcon and updateRepeatIcon
        // switch them to the active colour when a mode is on.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * The checks run in this order: external storage, a playlist, a valid index, not a live
     * stream, and for ringtones a telephony radio. Each failure shows a long toast instead of
     * starting the service.
     */
    private void setRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                // An invalid index leaves audioItem null, which leads to the
                // could_not_get_selected_item toast.
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        // getSoundTypeName throws for anything but the three RingtoneManager
                        // types, so type must be one of them on these message paths.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasTelephony = hasTelephony();
                        if (!hasTelephony && type == android.media.RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // SetRingtoneService receives the item, the playlist folder and the
                            // RingtoneManager type.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The playlist folder is sent along with the item, as onPrepareDialog
                            // also prefixes asset paths with it.
                            intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The total-time label is cached on first lookup, as setCurrentTime and setTrackTitle cache
     * theirs.
     */
    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * The index is set on the local list before the list goes to the service, so the service
     * starts from the chosen track. TRACK_INDEX repeats it in the start intent. Nothing plays when
     * the adapter has no item at that position or when the service is not bound.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // recyclerView is used without a check, so playTrack must not run before onCreate has set
        // it.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (playlistAdapter != null) ? playlistAdapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeOnStart(false);

            // The intent's class comes from the running service instance, so the play request goes
            // to the same implementation that is bound.
            Intent activityIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            activityIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", position);
            startService(activityIntent);

            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // Binding is requested only once, and bindPending stays set until onStop so onStart
            // does not bind a second time. onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                bindPending = true;
                bindService(activityIntent, audioConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types are accepted. Anything else throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case android.media.RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case android.media.RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case android.media.RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * statusText keeps the shown title so it can be saved in state and compared with the no-track
     * text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The manager takes the template playlist from its static slot, so the template is set before
     * the service starts. The path, modes and owner match those used in onCreate for a list that
     * cannot be expanded.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio483659.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio483659_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio483659/playlist_104";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // The owner class and path match the direct build in onCreate, so both paths describe the
        // same playlist.
        expander.ownerClass = getClass().getName();
        Playlist templatePlaylist = expander.build();

        Audio483659_PlaylistManager.setLoadedPlaylist(templatePlaylist);

        // Track data comes from these resource arrays. After expanding, the manager saves the
        // result under the same file name the load path reads.
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Audio483659_track_files);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio483659_track_titles);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio483659_track_descriptions);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio483659_track_types);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483659_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The spinner stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or in
        // onStop.
        startRefreshProgress();
    }

    /**
     * The adapter is created once, and later calls only swap its playlist. The saved scroll
     * position is reapplied on every call.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter gets this activity as context and as the click and menu listener, together
        // with the row layout for this screen.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio483659));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // The list index saved by saveListPosition is reapplied on every call, so a reload keeps
        // the scroll place.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||. A pending track plays when the service is stopped, or
                // when it is paused on another playlist. A paused track of this playlist is left
                // alone so it can be resumed. The pending request is cleared either way.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            } else {
                // Nothing more to do unless a first-track play was requested.
                if (!pendingPlayFirst) {
                    return;
                }
                // The same rule as the AutoPlayTrack case applies, with row 0 as the track.
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }
            // Reached only after a request was considered, so the first-track flag is cleared even
            // when nothing played.
            pendingPlayFirst = false;
        }
    }

    /**
     * A named file, separate from the activity's getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(prefName, MODE_PRIVATE);
    }

    /**
     * A saved preference wins. The preference read supplies OFF as its default whenever
     * preferences are available, so the playlist, service and OFF fallbacks apply only when
     * getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same rule as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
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

    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
            String modeName = prefs.getString(prefRepeatMode, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
            // name.
            String modeName = prefs.getString(prefShuffleMode, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Reads from getPreferences, the activity's own file, not from the named file getPrefs uses
     * for the modes. saveListPosition writes to the same place.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when nothing was saved.
            int firstPos = prefs.getInt(prefListIndex, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstPos);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, and it is stored as 0.
            int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // For example, with rows 3 and 4 partly visible and none whole, the stored position is
            // 0.
            if (firstPos == -1) firstPos = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(prefListIndex, firstPos);
                    // playerState is written with name(), so any playlist saved here must carry a
                    // non-null state.
                    if (playlist != null) {
                        // The player state and current index are written alongside the scroll
                        // position.
                        editor.putString(prefPlayerState, playlist.playerState.name());
                        editor.putInt(prefCurrentTrack, playlist.getCurrentIndex());
                    }
                    // commit writes before returning, so the values are stored by the time onPause
                    // or the refresh action continues.
                    editor.commit();
                }
            }
        }
    }

    /**
     * The central check. It is true only when the service is bound and holds the same playlist as
     * this screen. Every control that drives playback or shows its progress depends on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime check for this, so the result is true.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * True when no TelephonyManager is available. A phone type of NONE means the device has no
     * telephony radio, so ringtones are refused and the ringtone menu entry is hidden.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            hasTelephony = (tm.getPhoneType() != android.telephony.TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasTelephony;
    }

    /**
     * Any state other than MEDIA_MOUNTED counts as not mounted, including read-only media.
     */
    private static boolean isExternalStorageMounted() {
        return android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState());
    }

    /**
     * When the refresh item does not exist yet, progressWhenReady records the request, and
     * onCreateOptionsMenu starts the progress once the item is created.
     */
    private void startRefreshProgress() {
        boolean showItem = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            showItem = true;
        }

        progressWhenReady = showItem;
    }

    /**
     * Also cancels a request recorded before the menu existed, so the spinner does not come back
     * with the menu.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * The seek bar is looked up on every call because onStop drops it. The controls are enabled
     * only when the service plays this playlist. Otherwise the times reset to 0:00, the title
     * shows the no-track text and the list is redrawn.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                // Until the service is prepared, duration and position are not read, and only the
                // progress is zeroed.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // An existing title is kept unless none is shown or it is the no-track text.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String currentTime;
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);

                    String totalTime = "0:00";
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    }
                    setTotalTime(totalTime);

                    // Starts the once-a-second progress updates while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every call, so only the latest one is attached.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist is playing. Otherwise
                        // the label follows the thumb without moving playback.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The buttons follow the service's playing flag, and updatePlayPauseButtons checks
                // this playlist again.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                // This no-track text is what later checks compare statusText against, to decide
                // whether a title may be replaced.
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager reads the list to save from its static slot, so the list is set there before the
     * service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio483659.PlaylistManager.action.SAVE", null, this, Audio483659_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483659_playlist.json");
        // The slot is shared with the load and expand paths. It is set immediately before
        // startService, so the manager saves this screen's current list.
        Audio483659_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Blinking keeps running while currentTimeView has not been looked up yet, since both
     * conditions must hold.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        // Plays the tapped row. playTrack does nothing while audioService is null.
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio483659");
    }

    /**
     * Each entry's group id names the action, and its item id carries the track position.
     * onContextItemSelected decodes both. Group numbers 1 to 3 equal the sound types passed to
     * setSoundWithPermission.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        int id = 0;
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 is the track-info entry and is added only for a non-null item. The sound
                // and share entries are added even when the item is null.
                menu.add(6, position, id, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a telephony radio, the same condition setRingtone
            // checks before starting the service.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, id, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, id, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, id, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, id, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio483659_activity_title);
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

    /**
     * On return from the system write-settings screen, the pending choice is retried only if the
     * permission is now granted and both pending values are set. Otherwise the choice is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    // setSoundWithPermission can still ask for the storage permission before the
                    // sound is set.
                    setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        int id;
        if (view != null) {
            id = view.getId();

            // Play hands this screen's list to the service and starts its current index, or index
            // 0 when there is no list.
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the whole list over each time, so the service switches to this
                    // screen's list even if it was on another.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent activityIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    activityIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    activityIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                    startService(activityIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio483659");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop act on whatever the service is playing, even from another
                    // playlist.
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is on another list, previous and next only move this list's
                // cursor and redraw it. Nothing starts playing.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the saved mode, so it flips what the preferences hold rather
                // than the list field.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // For example, a saved ONE_TRACK becomes ALL_TRACKS with the repeating_all_songs
                // toast.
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
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track position set in onCreateTrackMenu. An id of -1 goes to the
        // default handling.
        int position = item.getItemId();
        // The item id carries the row position for groups 11 to 19 as well as for the entries from
        // onCreateTrackMenu.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 opens the progress dialog, and onPrepareDialog then starts fetching the track
        // info.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    // Must be set before showDialog(3), because onPrepareDialog reads it to start
                    // the lookup.
                    gettingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        String toastMsg;
        // Groups 1 to 3 set the sound. When the app may not modify system settings, the system
        // write-settings screen comes first.
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    // The share text comes from getNowPlayingText, and the app title is used when
                    // that text is empty.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareMessage = getNowPlayingText(audioItem);
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to, AppUtils.getTitle(this, defaultTitleRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        } else {
                            toastMsg = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        toastMsg = getString(R.string.error_no_playlist);
                        Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only remote tracks that are not live streams can be downloaded. Others are
                    // ignored without a message.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                        // The download request and the playlist load request each get their own
                        // request code from IdGenerator, so the two PendingIntents stay distinct
                        // from each other and from earlier ones.
                        int requestCode = IdGenerator.nextId();
                        Playlist folder = playlist;
                        String title = audioItem.title;

                        // Once the download completes, this PLAY intent is sent to AudioService
                        // for the track. A load intent for the same playlist file travels with it.
                        Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);

                        // TRACK_INDEX and PLAYER_TYPE match what the play button sends.
                        // PLAYLIST_ID is added only with a playlist, and TITLE only when
                        // non-empty.
                        intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                        if (folder != null) {
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", folder.id);
                        }
                        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX", Audio483659_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio483659_PlaylistManager.buildLoadIntent(this, "Audio483659_playlist.json");
                        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        // This intent is handed to the cache service, either directly or inside
                        // the DOWNLOAD intent, to run after the download.
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // With a bound cache service the download is requested directly.
                            // Otherwise an intent starts the cache service with the same URI and
                            // autoplay intent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadWithOptions(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent download = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                download.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                                download.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                                download.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(download);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Audio", "Play", "Audio483659");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                        // A plain download: the intent path sends AUTOPLAY false, and no play
                        // intent is attached.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null) {
                    // Cancelling needs the bound cache service. Without it, this entry does
                    // nothing.
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case 14:
            case 15:
                // Both groups play the row, just like a tap on it.
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio483659");
                break;
            case 16:
                if (audioService != null) {
                    // Pause (group 16) and stop (group 17) act only on the track the service is
                    // currently playing from this list.
                    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(position))) {
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null) {
                    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(position))) {
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    // On the current track, playback seeks to 0. On any track with a bound cache
                    // service, the saved position is reset to 0.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(position))) {
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);
                        // The service seeks only when it is on this row of this list. Otherwise
                        // only the saved position is reset.
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setSavedPosition(playlist.getItemUri(position), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setSavedPosition(playlist.getItemUri(position), 0);
                        refresh = true;
                    }

                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // Deletes through the bound service, or with a DELETE intent when the
                            // service is not bound.
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);

                            startService(intent);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the default handling, and its result is returned instead of
                // true.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Obtained before onStart, which registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio483659_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id from their own layout.
            viewStub.setInflatedId(View.NO_ID);
            View v = viewStub.inflate();
            if (v == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons and indicators all use this activity as their click listener, and onClick
        // tells them apart by view id.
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

        View view = findViewById(R.id.prev);
        if (view != null) {
            view.setOnClickListener(this);
        }

        view = findViewById(R.id.next);
        if (view != null) {
            view.setOnClickListener(this);
        }

        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setOnClickListener(this);
        }

        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setOnClickListener(this);
        }

        // The layout must contain the recycler. It is used without null checks here and in other
        // methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // A fixed size lets the recycler skip remeasuring itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;
        // Restores the track info dialog state. A fetch still in progress also counts as restoring
        // track info.
        if (state != null) {
            restoringTrackInfo = state.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            lastBadSource = state.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) state.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            if (statusText != null) {
                // The restored title shows at once, before the service reconnects.
                setTrackTitle(statusText);
            }
            progressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null && state == null) {
            // -1 means no track was requested.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingPlayFirst = false;

        // When the manager is already loading or expanding, for example after a rotation, no new
        // request is made. The result arrives through the receiver registered in onStart.
        if (!Audio483659_PlaylistManager.isLoadingOrExpanding(this)) {
            // isExpandable decides from the track types and files arrays whether the manager path
            // is used.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio483659_track_types, R.array.Audio483659_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86,400,000 ms is 24 hours. While track info is being shown or restored, the age
                // limit is passed as 0.
                long maxAge = (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;
                startPlaylistLoad(maxAge);
            } else {
                // A list that cannot be expanded is built directly from the resource arrays on
                // this thread.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio483659/playlist_104";
                Playlist.PlaylistExpander trackExpander = expander.loadTracks(this,
                        R.array.Audio483659_track_files,
                        R.array.Audio483659_track_titles,
                        R.array.Audio483659_track_descriptions,
                        R.array.Audio483659_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClass = getClass().getName();
                // The list is built on this thread, before the service is bound.
                this.playlist = trackExpander.build();

                // The directly built list is shown at once. No request goes to the manager on this
                // path.
                refreshList();
            }
        } else {
            // Saved state already restored these flags, so only a fresh start computes them.
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio483659_track_types, R.array.Audio483659_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expand still running, for example after rotation, shows the spinner again.
            if (Audio483659_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        android.view.Display display = ((android.view.WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the active colour from the toolbar theme.
        // onToolbarSwatchReady can recolour later.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info, and dialog 3 shows progress while the info is fetched. Closing
     * dialog 2 clears showingTrackInfo, so it is not restored after a configuration change.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // A fresh view is inflated on every build and kept in trackInfoView, so
                // onPrepareDialog fills the view of the dialog that currently exists.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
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
            }
            break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress stops the fetch and removes the dialog, so the next
                // request starts a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling does nothing when no task is recorded, for example after the
                        // lookup has finished.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The refresh entry exists only when the playlist can be expanded. A progress request made
     * before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When share is not shown, the entry is removed from the inflated menu.
        if (showShare) {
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

        if (needRefreshAction) {
            // The refresh entry is kept so startRefreshProgress and stopRefreshProgress can expand
            // and collapse its action view.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch so its listener does not act on a destroyed screen.
     */
    @Override
    public void onDestroy() {
        // A running lookup is cancelled so its listener is not left acting on a destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;
        // Dropping the service reference makes any later callbacks see no service.
        audioService = null;
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        if (itemId == R.id.goto_current_track) {
            handled = true;
            // The go-to-current-track entry only shows a toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (itemId == R.id.refresh) {
            handled = true;
            // The scroll position is saved before expanding, so refreshList can scroll back to it
            // when the expanded list arrives.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Audio", "Refresh", "Audio483659");
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                // The repeat entries need a list. Without one they report unhandled and fall
                // through to the superclass.
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (itemId == R.id.share) {
            handled = true;
            // The service's now-playing text is preferred when the service is prepared and the
            // text is not the no-track string. Otherwise the current item of this list is used,
            // with the app title as a last resort.
            String nowPlayingText = "";
            if (audioService != null && audioService.isPrepared()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                    nowPlayingText = getString(R.string.listening_to, trackTitle);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                // For example, with title "Song" and a shareable URI u, the text is
                // listening_to("Song") followed by a space and u.
                if (audioItem != null && audioItem.shouldShareUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem audioItem = playlist.getCurrentItem();
                nowPlayingText = getNowPlayingText(audioItem);
            }
            if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to, AppUtils.getTitle(this, defaultTitleRes));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(intent);
        } else if (itemId == R.id.shuffle_mode_off) {
            // The shuffle entries leave handled false, so the superclass also sees them and its
            // result is returned.
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
        } else if (itemId == R.id.shuffle_mode_on) {
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
        } else if (itemId == R.id.stop) {
            handled = true;
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position, player state and current index each time the screen leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();

        // Cleared here and set again by onRetainCustomNonConfigurationInstance when a
        // configuration change follows.
        retaining = false;
    }

    /**
     * Runs on every showDialog. For dialog 2, each section is shown only when its text is
     * non-empty. For dialog 3, it starts the fetch whose listener later replaces the progress
     * dialog with dialog 2.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView titleText;

        switch (id) {
            case 2:
                // The sections are filled only while showingTrackInfo is set and the dialog's view
                // exists.
                if (showingTrackInfo && trackInfoView != null) {
                    titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String text;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text = trackInfoTitle;
                        } else {
                            text = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(text);
                    }
                    // Artist, album, year, stream text and description follow one pattern: the
                    // heading, divider line and text are all shown for non-empty text and all
                    // hidden otherwise.
                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    titleText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (titleText != null) {
                            titleText.setText(trackInfoArtist);
                            titleText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (titleText != null) {
                            titleText.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    titleText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (titleText != null) {
                            titleText.setText(trackInfoAlbum);
                            titleText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (titleText != null) {
                            titleText.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    titleText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (titleText != null) {
                            titleText.setText(trackInfoYear);
                            titleText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (titleText != null) {
                            titleText.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    titleText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (titleText != null) {
                            titleText.setText(trackInfoShoutcast);
                            titleText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (titleText != null) {
                            titleText.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    titleText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (titleText != null) {
                            titleText.setText(trackInfoDescription);
                            titleText.setVisibility(View.VISIBLE);
                            // Only the description section reapplies the saved scroll offset.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text is laid out.
                                // ScrollView clamps scrollTo to the current content height, so an
                                // earlier call would be cut short.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (titleText != null) {
                            titleText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: {
                // Reads the item set by onContextItemSelected, or the one restored from saved
                // state.
                final AudioItem audioItem = gettingTrackInfoItem;
                if (audioItem != null) {
                    // For live streams, metadata is fetched only when the URI differs from the
                    // last one recorded as bad. Otherwise the dialog shows the item's own details
                    // right away.
                    if (audioItem.trackType.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            gettingTrackInfoItem = audioItem;
                            MetadataTask.DownloadListener2 metadataListener = new Audio483659$TrackInfoDownloadListener(this, audioItem);
                            MetadataTask metadataTask = new MetadataTask(metadataListener);
                            trackInfoTask = metadataTask;
                            // The listener later calls Audio483659.showTrackInfo, which replaces
                            // dialog 3 with dialog 2 on the handler.
                            metadataTask.execute(new String[]{audioItem.uri});
                            return;
                        }
                        // For a URI already recorded as bad, the empty result shows only the
                        // item's title and description, with no new fetch.
                        showTrackInfo(audioItem, DownloadResult.empty());
                        return;
                    }
                    gettingTrackInfoItem = audioItem;
                    // The same listener serves both the asset task and the storage task.
                    TrackInfoListener fileInfoListener = new Audio483659$TrackInfoLoadedListener(this, audioItem);
                    // Assets are opened relative to the playlist folder when one is set. For
                    // example, folder "sounds" and file "a.mp3" give "sounds/a.mp3". Items that
                    // are not assets go to StorageLoadTask.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(fileInfoListener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String fileName = audioItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a file descriptor, for example when it is stored
                            // compressed.
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                // The asset could not be opened; show what the item itself provides
                                handler.post(new Audio483659$TrackInfoFallbackRunnable(this, audioItem));
                            }
                            return;
                        }
                    }
                    StorageLoadTask storageLoadTask = new StorageLoadTask(fileInfoListener);
                    trackInfoTask = storageLoadTask;
                    storageLoadTask.execute(new String[]{audioItem.uri});
                    return;
                }
                // Without an item there is nothing to fetch, so the progress dialog is removed and a
                // toast says so.
                if (handler != null) {
                    handler.post(new Audio483659$TrackInfoErrorRunnable(this));
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The submenu entries matching the current modes are checked again each time the menu
        // opens.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        MenuItem subMenuItem;
        SubMenu subMenu;
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                subMenuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the selection for any mode the switch does not list.
                int subItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        subItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                subMenuItem = subMenu.findItem(subItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types passed to requestPermissions. The pending choice is
     * cleared whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case FILE_SAVE_GRANTED:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    // pendingTrackIndex still holds the row chosen before the request, because it
                    // is cleared only after this switch.
                    setRingtone(pendingTrackIndex, android.media.RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case FILE_SAVE_GRANTED + 1:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case FILE_SAVE_GRANTED + 2:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, android.media.RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Also cleared for request codes handled by the superclass.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable list is refreshed on restart. After an expand it is expanded again,
        // and after a save it is reloaded with a 24-hour limit. Any other status does nothing.
        if (playlistExpandable) {
            AdManager.resetLastLoad();
            // The stored status tells whether the list was last expanded or saved.
            PlaylistStatus status = Audio483659_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being handed over for a configuration change. onPause clears
        // it.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match the ones read in onCreate. The scroll offset is captured only while the
     * track info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only while a lookup is running. onCreate then treats the restart as restoring
        // track info.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadSource);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live scroll view, so a closed dialog keeps the last value
        // saved.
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindPending stops a second bind while the first one is still connecting. Each receiver
        // is registered only when absent, and onStop unregisters and clears it, so every start
        // pairs with one stop.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            // BIND_AUTO_CREATE creates the service if it is not running. onServiceConnected does
            // the rest.
            Intent activityIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this, AudioService.class);
            activityIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
            bindService(activityIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // Five actions are listed. TRACK_CHANGED is delivered but handled with no action.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.Audio483659.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio483659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio483659.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio483659.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio483659.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The controls are refreshed from whatever service reference is held, before the new
        // connection arrives.
        refreshPlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves the list unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio483659_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A running cache pass is cancelled. Its onPostExecute then leaves the views alone.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets bindPending, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped here; refreshPlayerUi and the setters look them up again.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and clears progressWhenReady, so it does not return when the menu
        // is rebuilt.
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        // A swatch of -1 means none. textColor is passed on as is, and -1 there means the theme
        // colour.
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }

        // The colours are applied even without a swatch, so the controls always follow the toolbar
        // text colour.
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main, the layout whose views onCreate and the other methods look up.
        setContentView(R.layout.audio_main);
    }
}
