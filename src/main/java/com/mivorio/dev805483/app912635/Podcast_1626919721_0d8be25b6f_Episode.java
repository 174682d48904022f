/*
 * Shows one podcast episode from a shared playlist, with play and pause controls, a seek bar, a
 * status label and download, cancel and delete actions. onStart binds to AudioService for playback
 * and to AudioCacheService for downloads and saved positions. onStop releases both bindings and
 * the three local broadcast receivers. Each broadcast is checked against the shown episode's URL
 * or track index, and only then refreshes the label, seek bar, buttons and menu items. loadTrack
 * is the central step: it sets trackIndex, fills the episode views, restores the saved position
 * and syncs the controls with the playback service.
 */
package com.mivorio.dev805483.app912635;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * trackIndex is the episode on screen and playlist is the list it belongs to. Most handlers
 * compare these two with the playback service's playlist and audioPlaylistIndex. That comparison
 * decides whether the track the service is playing is the one shown, before the handler touches
 * the seek bar, buttons or status.
 */
public class Podcast_1626919721_0d8be25b6f_Episode extends MivorioActivity {
    /**
     * Static switch read by every download option. While it is false, onPrepareOptionsMenu hides
     * download, cancel and delete, and the context menu leaves out the two download entries.
     */
    private static boolean canDownload = true;
    /**
     * Shared by all instances of this screen; isParentReachable asks it about this activity with
     * the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Cache service taken from the binder. It is null until cacheConnection connects, and null
     * again after onStop or a disconnect, so every use below checks it first.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Set when onStart issues bindService, so a second onStart before the connection arrives does
     * not bind again. onStop clears it together with cacheBound.
     */
    private boolean cacheBindPending;
    /**
     * Read and flipped by the blink runnable on each tick, so the current-time label alternates
     * between shown and hidden.
     */
    private boolean timeVisible;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Created once, so that updateControls can switch the buttons area between this listener and
     * playListener without allocating new ones.
     */
    private PauseClickListener pauseListener = new PauseClickListener();
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Background colour taken from the toolbar swatch in onToolbarSwatchReady and painted onto the
     * controls and header layouts.
     */
    private int toolbarColor;
    private LocalBroadcastManager broadcastManager;
    /**
     * Options-menu items captured in onCreateOptionsMenu. They stay null until the menu exists,
     * which is why updateMenuItems, updateOptionsMenu and onPrepareOptionsMenu check each one
     * before toggling it.
     */
    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Download progress bar, looked up on first use by the downloader receiver or
     * hideDownloadProgress.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private ImageButton pauseButton;
    /**
     * Playlist shown by this screen. After binding, it may be swapped for the service's own
     * instance when both are the same list, so current-index checks read the live playback state.
     */
    private Playlist playlist;
    private AudioService audioService;
    private boolean audioBound;
    /**
     * Mirrors cacheBindPending for the playback service: onStart and startAndBindService set it,
     * and onStop clears it.
     */
    private boolean audioBindPending;

    /**
     * Reacts to cache-service broadcasts. Apart from LOADED, every action is dropped unless its
     * URI extra equals getCurrentUrl(), so events about other episodes never change this screen.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
                // Only a reload of one of the two cache files this activity selects and merges
                // causes a menu refresh.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1626919721_0d8be25b6f_cache.dat"))) {
                    Podcast_1626919721_0d8be25b6f_Episode.this.updateMenuItems();
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                // An empty URI is rejected before the comparison, because getCurrentUrl() returns
                // an empty string when no episode is loaded and would otherwise match it.
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(Podcast_1626919721_0d8be25b6f_Episode.this.getCurrentUrl())) {
                    return;
                }
                Podcast_1626919721_0d8be25b6f_Episode.this.updateMenuItems();
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(Podcast_1626919721_0d8be25b6f_Episode.this.getCurrentUrl())) {
                    return;
                }
                // A finished or already-cached download hides the progress bar, refreshes the menu
                // and shows the DOWNLOADED label before the cache entry is updated.
                Podcast_1626919721_0d8be25b6f_Episode.this.hideDownloadProgress();
                Podcast_1626919721_0d8be25b6f_Episode.this.updateMenuItems();
                Podcast_1626919721_0d8be25b6f_Episode.this.updateStatus(CacheItem.CacheState.DOWNLOADED);
                if (Podcast_1626919721_0d8be25b6f_Episode.this.cacheService == null || Podcast_1626919721_0d8be25b6f_Episode.this.playlist == null) {
                    return;
                }
                // When the service is playing this track, its position is stored together with the
                // new status, so a later play resumes there. Example: playing at 42000 ms gives
                // setProgressAndStatus(url, 42000, DOWNLOADED). -1 marks "not playing", and then
                // only the status is written.
                int cachePosition = Podcast_1626919721_0d8be25b6f_Episode.this.isPlayingCurrentTrack() ? Podcast_1626919721_0d8be25b6f_Episode.this.audioService.getCurrentTrackPosition() : -1;
                if (cachePosition != -1) {
                    Podcast_1626919721_0d8be25b6f_Episode.this.cacheService.setProgressAndStatus(fromUri, cachePosition, CacheItem.CacheState.DOWNLOADED);
                } else {
                    Podcast_1626919721_0d8be25b6f_Episode.this.cacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(Podcast_1626919721_0d8be25b6f_Episode.this.getCurrentUrl())) {
                    return;
                }
                // The label shows the deleted notice at once, and a toast follows. The delayed
                // runnable posted below replaces the notice 4500 ms later.
                Podcast_1626919721_0d8be25b6f_Episode.this.setStatusText(context.getString(R.string.status_deleted));
                if (Podcast_1626919721_0d8be25b6f_Episode.this.handler != null) {
                    // after a while, replace the "deleted" notice with the current status
                    Podcast_1626919721_0d8be25b6f_Episode.this.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Playback state takes precedence over cache state: playing gives
                            // PLAYING, paused gives PAUSED, and otherwise the cache service's
                            // status for the current URL is shown. With neither service bound, the
                            // deleted text stays and only the menu is refreshed.
                            if (Podcast_1626919721_0d8be25b6f_Episode.this.audioService != null) {
                                if (Podcast_1626919721_0d8be25b6f_Episode.this.audioService.isPlaying()) {
                                    Podcast_1626919721_0d8be25b6f_Episode.this.updateStatus(CacheItem.CacheState.PLAYING);
                                } else if (Podcast_1626919721_0d8be25b6f_Episode.this.audioService.isPaused()) {
                                    Podcast_1626919721_0d8be25b6f_Episode.this.updateStatus(CacheItem.CacheState.PAUSED);
                                } else if (Podcast_1626919721_0d8be25b6f_Episode.this.cacheService != null) {
                                    Podcast_1626919721_0d8be25b6f_Episode.this.updateStatus(Podcast_1626919721_0d8be25b6f_Episode.this.cacheService.getStatus(Podcast_1626919721_0d8be25b6f_Episode.this.getCurrentUrl()));
                                }
                            } else if (Podcast_1626919721_0d8be25b6f_Episode.this.cacheService != null) {
                                Podcast_1626919721_0d8be25b6f_Episode.this.updateStatus(Podcast_1626919721_0d8be25b6f_Episode.this.cacheService.getStatus(Podcast_1626919721_0d8be25b6f_Episode.this.getCurrentUrl()));
                            }
                            Podcast_1626919721_0d8be25b6f_Episode.this.updateMenuItems();
                        }
                    }, 4500L);
                }
                Toast.makeText(Podcast_1626919721_0d8be25b6f_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(Podcast_1626919721_0d8be25b6f_Episode.this.getCurrentUrl())) {
                    return;
                }
                // A cancelled cache download puts the CANCELLED label on screen and refreshes the
                // menu so the download option can reappear.
                Podcast_1626919721_0d8be25b6f_Episode.this.updateStatus(CacheItem.CacheState.CANCELLED);
                Podcast_1626919721_0d8be25b6f_Episode.this.updateMenuItems();
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(Podcast_1626919721_0d8be25b6f_Episode.this.getCurrentUrl())) {
                    return;
                }
                String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                // A missing or empty message falls back to the generic ERROR label. Otherwise the
                // message is shown through the error_message format string.
                if (errorMessage == null || errorMessage.length() <= 0) {
                    Podcast_1626919721_0d8be25b6f_Episode.this.updateStatus(CacheItem.CacheState.ERROR);
                } else {
                    Podcast_1626919721_0d8be25b6f_Episode.this.setStatusText(context.getString(R.string.error_message, errorMessage));
                }
                Podcast_1626919721_0d8be25b6f_Episode.this.updateMenuItems();
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE carries the episode in the FILE extra rather than FROM_URI, but
                // the same empty-and-match check applies.
                String file = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");
                if (file == null || file.length() <= 0 || !file.equals(Podcast_1626919721_0d8be25b6f_Episode.this.getCurrentUrl())) {
                    return;
                }
                String status = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATUS");
                if (status == null) {
                    return;
                }
                // The status extra must be the exact name of a CacheState constant; valueOf throws
                // IllegalArgumentException for any other non-null text.
                CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
                Podcast_1626919721_0d8be25b6f_Episode.this.updateStatus(state);
                Podcast_1626919721_0d8be25b6f_Episode.this.updateMenuItems();
            }
        }
    }

    /**
     * Reacts to progress, cancel and error broadcasts from the file downloader. Each branch
     * applies the same current-URL filter as the cache receiver.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(Podcast_1626919721_0d8be25b6f_Episode.this.getCurrentUrl())) {
                    return;
                }
                long progressBytes = intent.getLongExtra("com.mivorio.dev805483.app912635.extra.PROGRESS_BYTES", 0L);
                long totalBytes = intent.getLongExtra("com.mivorio.dev805483.app912635.extra.TOTAL_BYTES", 0L);
                // When the total size is known, the label shows "x of y" and the progress bar is
                // updated. An unknown total (0, or a missing extra) shows only the bytes received
                // so far and leaves the bar untouched.
                if (totalBytes > 0) {
                    Podcast_1626919721_0d8be25b6f_Episode.this.setStatusText(TimeFormatter.formatDownloadProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                    // Both byte counts go through the same toProgressValue conversion, so progress
                    // and max stay on one scale for the int-based ProgressBar.
                    int progress = TimeFormatter.toProgressValue(progressBytes);
                    int total = TimeFormatter.toProgressValue(totalBytes);
                    if (Podcast_1626919721_0d8be25b6f_Episode.this.downloadProgress == null) {
                        Podcast_1626919721_0d8be25b6f_Episode.this.downloadProgress = (ProgressBar) Podcast_1626919721_0d8be25b6f_Episode.this.findViewById(R.id.download_progress);
                    }
                    if (Podcast_1626919721_0d8be25b6f_Episode.this.downloadProgress != null) {
                        Podcast_1626919721_0d8be25b6f_Episode.this.downloadProgress.setMax(total);
                        Podcast_1626919721_0d8be25b6f_Episode.this.downloadProgress.setProgress(progress);
                        // The bar removes itself once progress reaches the total. For example, 5
                        // of 5 converted units gives GONE, while 3 of 5 keeps it visible.
                        Podcast_1626919721_0d8be25b6f_Episode.this.downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                    }
                } else {
                    Podcast_1626919721_0d8be25b6f_Episode.this.setStatusText(TimeFormatter.formatDownloadedBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                }
                Podcast_1626919721_0d8be25b6f_Episode.this.updateMenuItems();
            } else if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(Podcast_1626919721_0d8be25b6f_Episode.this.getCurrentUrl())) {
                    return;
                }
                // A cancelled download puts the CANCELLED label on screen, hides the bar and
                // refreshes the menu.
                Podcast_1626919721_0d8be25b6f_Episode.this.updateStatus(CacheItem.CacheState.CANCELLED);
                Podcast_1626919721_0d8be25b6f_Episode.this.hideDownloadProgress();
                Podcast_1626919721_0d8be25b6f_Episode.this.updateMenuItems();
            } else if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(Podcast_1626919721_0d8be25b6f_Episode.this.getCurrentUrl())) {
                    return;
                }
                String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Podcast_1626919721_0d8be25b6f_Episode.this.setStatusText(context.getString(R.string.error_message, errorMessage));
                } else {
                    Podcast_1626919721_0d8be25b6f_Episode.this.updateStatus(CacheItem.CacheState.ERROR);
                }
                // Whichever error text was chosen, the bar is hidden and the menu refreshed, so
                // download can be offered again.
                Podcast_1626919721_0d8be25b6f_Episode.this.hideDownloadProgress();
                Podcast_1626919721_0d8be25b6f_Episode.this.updateMenuItems();
            }
        }
    }

    /**
     * Reacts to playback-service broadcasts: state changes, position ticks, track changes and
     * errors. The NOW_PLAYING_TEXT_CHANGED action is received but ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev805483.app912635.extra.CURRENT_ITEM");
                // A state change is treated as not concerning this screen when any of these holds:
                // the player type is not 2, there is no playlist or item, the playlist's current
                // index differs from trackIndex, or the broadcast item is not the playlist's
                // current item. In that case the seek bar resets, the play button shows and
                // blinking stops.
                if (playerType != 2 || Podcast_1626919721_0d8be25b6f_Episode.this.playlist == null || audioItem == null ||
                        Podcast_1626919721_0d8be25b6f_Episode.this.playlist.getCurrentIndex() != Podcast_1626919721_0d8be25b6f_Episode.this.trackIndex ||
                        !audioItem.isSame(Podcast_1626919721_0d8be25b6f_Episode.this.playlist.getCurrentItem())) {
                    Podcast_1626919721_0d8be25b6f_Episode.this.resetProgress();
                    Podcast_1626919721_0d8be25b6f_Episode.this.updateControls(false);
                    Podcast_1626919721_0d8be25b6f_Episode.this.stopBlinking();
                    return;
                }
                // As with the cache status, the STATE extra must name an
                // AudioService.PlaybackState constant exactly, or valueOf throws.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                Podcast_1626919721_0d8be25b6f_Episode.this.updateControls(playbackState == AudioService.PlaybackState.Playing);
                if (playbackState == AudioService.PlaybackState.Playing) {
                    Podcast_1626919721_0d8be25b6f_Episode.this.updateSeekBar();
                    Podcast_1626919721_0d8be25b6f_Episode.this.stopBlinking();
                    // resolveCacheState lets a stored cache status such as DOWNLOADED stand in for
                    // the plain PLAYING label. Only NONE falls back to PLAYING.
                    CacheItem.CacheState cacheState = Podcast_1626919721_0d8be25b6f_Episode.this.resolveCacheState(Podcast_1626919721_0d8be25b6f_Episode.this.getCurrentUrl(), CacheItem.CacheState.PLAYING);
                    Podcast_1626919721_0d8be25b6f_Episode.this.updateStatus(cacheState);
                } else if (playbackState == AudioService.PlaybackState.Paused) {
                    // Paused playback starts the blinking time label, which stopBlinking ends in
                    // every other state.
                    Podcast_1626919721_0d8be25b6f_Episode.this.startBlinking();
                    Podcast_1626919721_0d8be25b6f_Episode.this.updateStatus(CacheItem.CacheState.PAUSED);
                } else if (playbackState == AudioService.PlaybackState.Stopped) {
                    Podcast_1626919721_0d8be25b6f_Episode.this.resetProgress();
                    Podcast_1626919721_0d8be25b6f_Episode.this.stopBlinking();
                    CacheItem.CacheState cacheState = Podcast_1626919721_0d8be25b6f_Episode.this.resolveCacheState(Podcast_1626919721_0d8be25b6f_Episode.this.getCurrentUrl(), CacheItem.CacheState.STOPPED);
                    Podcast_1626919721_0d8be25b6f_Episode.this.updateStatus(cacheState);
                } else if (playbackState == AudioService.PlaybackState.Preparing) {
                    Podcast_1626919721_0d8be25b6f_Episode.this.stopBlinking();
                    // Buffering text appears only for a remote item that has no cached file. Local
                    // or cached items return here and keep their current status.
                    AudioItem currentTrackItem = Podcast_1626919721_0d8be25b6f_Episode.this.playlist.getItem(Podcast_1626919721_0d8be25b6f_Episode.this.trackIndex);
                    if (currentTrackItem == null ||
                            !currentTrackItem.isRemote() ||
                            (Podcast_1626919721_0d8be25b6f_Episode.this.cacheService != null && Podcast_1626919721_0d8be25b6f_Episode.this.cacheService.hasCachedFile(currentTrackItem.url))) {
                        return;
                    }
                    Podcast_1626919721_0d8be25b6f_Episode.this.setStatusText(Podcast_1626919721_0d8be25b6f_Episode.this.getString(R.string.buffering));
                }
                // After the state handling, a Playing state also refreshes the go-to-current-track
                // item; every other state ends here.
                if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                    Podcast_1626919721_0d8be25b6f_Episode.this.updateOptionsMenu();
                    return;
                }
                return;
            }
            if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");
                // Position ticks for the shown episode move the seek bar and time label. They also
                // store the position in the cache service, so leaving and returning restores it.
                if (Podcast_1626919721_0d8be25b6f_Episode.this.isCurrentFile(file)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    if (Podcast_1626919721_0d8be25b6f_Episode.this.getSeekBar() != null) {
                        Podcast_1626919721_0d8be25b6f_Episode.this.seekBar.setProgress(seekPosition);
                        Podcast_1626919721_0d8be25b6f_Episode.this.setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
                    }
                    if (Podcast_1626919721_0d8be25b6f_Episode.this.cacheService != null) {
                        Podcast_1626919721_0d8be25b6f_Episode.this.cacheService.setProgress(file, seekPosition);
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            } else {
                if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
                    // Only a change to a different index reloads the screen. loadTrack leaves
                    // everything as it is when the playlist has no item at that index, including
                    // -1 from a missing extra.
                    int newTrackIndex = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", -1);
                    if (newTrackIndex == Podcast_1626919721_0d8be25b6f_Episode.this.trackIndex) {
                        return;
                    }
                    Podcast_1626919721_0d8be25b6f_Episode.this.loadTrack(newTrackIndex);
                } else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action) && Podcast_1626919721_0d8be25b6f_Episode.this.audioService != null) {
                    Podcast_1626919721_0d8be25b6f_Episode.this.updateStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Bound to the pause button and, while playing, to the buttons area; it delegates to
     * pausePlayback.
     */
    final class PauseClickListener implements View.OnClickListener {
        PauseClickListener() {
        }

        @Override
        public void onClick(View view) {
            Podcast_1626919721_0d8be25b6f_Episode.this.pausePlayback();
        }
    }

    /**
     * Starts the shown track in the play mode read from preferences in onStart, then records a
     * Play analytics event.
     */
    final class PlayClickListener implements View.OnClickListener {
        PlayClickListener() {
        }

        @Override
        public void onClick(View view) {
            Podcast_1626919721_0d8be25b6f_Episode.this.playTrack(playMode);
            Podcast_1626919721_0d8be25b6f_Episode.this.getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1626919721_0d8be25b6f");
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1626919721_0d8be25b6f_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent activity names come from a string-array resource, not from code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Looks the seek bar up lazily. onStop clears the field, so the first call after a restart
     * finds the view again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Compares only the playlist's own current index with trackIndex. isPlayingCurrentTrack is
     * stricter: it also requires the service to hold the same playlist.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex. Every URL match
     * in this class treats that empty value as "no episode".
     */
    private String getCurrentUrl() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.url;
            }
        }
        return "";
    }

    /**
     * NONE stands in for "unknown" while the cache service is unbound.
     */
    private CacheItem.CacheState getCacheStatus(String url) {
        if (cacheService == null) {
            return CacheItem.CacheState.NONE;
        }
        return cacheService.getStatus(url);
    }

    /**
     * A stored status wins unless it is NONE. Example: DOWNLOADED with default PLAYING gives
     * DOWNLOADED; NONE with default STOPPED gives STOPPED, which updateStatus then shows as an
     * empty label.
     */
    private CacheItem.CacheState resolveCacheState(String url, CacheItem.CacheState defaultState) {
        CacheItem.CacheState status = cacheService != null ? cacheService.getStatus(url) : CacheItem.CacheState.NONE;
        return status != CacheItem.CacheState.NONE ? status : defaultState;
    }

    /**
     * Finds the label lazily and quietly does nothing if the layout lacks it.
     */
    private void setCurrentTimeText(String time) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            this.timeCurrentView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (timeTotalView == null) {
            this.timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            this.timeTotalView.setText(time);
        }
    }

    private TextView statusTextView;
    private ImageButton playButton;
    private View buttonsView;
    /**
     * -1 until onCreate resolves this activity's index, which loadTrack then uses to label its
     * analytics event.
     */
    int analyticsId = -1;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private AudioServiceReceiver audioReceiver;
    /**
     * -1 means no episode loaded. onSaveInstanceState stores it under "Track" and onCreate reads
     * it back.
     */
    private int trackIndex = -1;
    private boolean showShareItem = true;
    /**
     * Defaults to STREAM; onStart replaces it with the preference value before any play button can
     * be used.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * Created with the activity and used only for the delayed reset after a delete notice.
     */
    private final Handler handler = new Handler();
    private int accentColor = -536870913;
    private PlayClickListener playListener = new PlayClickListener();
    /**
     * When the playback service connects, this reconciles the service's playlist with this
     * screen's, or adopts the service's playlist when this screen has none.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder holds a service reference that can come back null. In that case
            // audioBound stays false and nothing else runs.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            if (audioService == null) {
                return;
            }
            audioBound = true;
            updateSeekBar();
            // With a playlist of our own there are three cases. An empty service playlist receives
            // ours. An identical one is adopted so current-index checks read live state. A
            // different one is replaced only when the service is not preparing, playing or paused,
            // so active playback of another list is left alone.
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSame(servicePlaylist)) {
                    playlist = servicePlaylist;
                } else if (servicePlaylist.state != AudioService.PlaybackState.Preparing && servicePlaylist.state != AudioService.PlaybackState.Playing && servicePlaylist.state != AudioService.PlaybackState.Paused) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // If the service is paused on this exact track, the time label starts blinking
                // straight away, matching the Paused branch of the state receiver.
                supportInvalidateOptionsMenu();
                if (audioService == null || playlist.getCurrentIndex() != trackIndex || audioService.state != AudioService.PlaybackState.Paused) {
                    return;
                }
                AudioItem currentItem = playlist.getCurrentItem();
                if (currentItem == null || !currentItem.isSame(audioService.getCurrentItem())) {
                    return;
                }
                startBlinking();
                return;
            }
            // With no playlist here, the service's list is adopted only if it is non-empty and of
            // player type 2. Its className must also equal this class's name, or this name must
            // contain classNamePart. Then the service's current track is loaded.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.size() <= 0 || audioService.getPlayerType() != 2) {
                return;
            }
            String name = Podcast_1626919721_0d8be25b6f_Episode.this.getClass().getName();
            if (!name.equals(servicePlaylist.className) && !name.contains(servicePlaylist.classNamePart)) {
                return;
            }
            playlist = servicePlaylist;
            loadTrack(playlist.getCurrentIndex());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            audioBound = false;
            audioService = null;
        }
    };
    /**
     * When the cache service connects, this loads the cache files and then refreshes status, saved
     * position and menu items for the shown episode.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            // cacheBound is set before the null check, so even a null service counts as bound and
            // onStop will still unbind the connection.
            cacheBound = true;
            if (cacheService == null) {
                return;
            }
            // Selects the shared cache file and then merges this podcast's file into it. onStart
            // repeats the same two calls when the service is already bound.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast_1626919721_0d8be25b6f_cache.dat");
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    updateStatusFor(item.url);
                    // The saved position is restored only when the service is not playing this
                    // track. While it is, updateSeekBar and progressUpdater show the live position
                    // instead.
                    boolean playingThisTrack = audioService != null && playlist.isSame(audioService.getPlaylist()) && audioService.audioPlaylistIndex == trackIndex;
                    if (!playingThisTrack) {
                        restoreProgress(item.url);
                    }
                }
                updateMenuItems();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheService = null;
        }
    };
    // toggles the current time label while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick hides the label if it was visible and shows it otherwise, then flips
            // timeVisible. stopBlinking forces the label back to visible.
            if (timeCurrentView != null) {
                TextView textView;
                int visibility = 0;
                if (timeVisible) {
                    textView = timeCurrentView;
                } else {
                    textView = timeCurrentView;
                    visibility = 4;
                }
                textView.setVisibility(visibility);
                timeVisible = !timeVisible;
            }
        }
    });

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared ParentChecker with the
        // "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // finish() runs before the default back handling, so the activity closes even if the
        // parent would otherwise be brought forward instead.
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The play-related cases (11 on success, 14 and 15) break out of the switch to log the
        // analytics event at the end; every other case returns true directly.
        switch (menuItem.getItemId()) {
            case 11: // download and play
                // Builds a pending intent for this track with a fresh request id, so the cache
                // service can start playback once the download completes. Without a bound service,
                // the same request goes out as a DOWNLOAD intent with AUTOPLAY extras. With no
                // playlist or item, nothing happens and no event is logged.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        int requestId = IdGenerator.nextId();
                        PendingIntent playIntent = Podcast_1626919721_0d8be25b6f.createPendingIntent(this, playlist, trackIndex, item.title, requestId);
                        if (cacheService != null) {
                            cacheService.downloadWithAutoplay(getCurrentUrl(), false, true, playIntent);
                            break;
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentUrl());
                            downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", playIntent);
                            startService(downloadIntent);
                            break;
                        }
                    }
                }
                return true;
            case 12: // download
                // A plain download uses the bound service directly, or otherwise a DOWNLOAD intent
                // with AUTOPLAY false that also starts the cache service.
                if (cacheService != null) {
                    cacheService.download(getCurrentUrl(), false);
                    return true;
                }
                Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentUrl());
                downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                startService(downloadIntent);
                return true;
            case 13: // cancel download
                // Cancelling needs the bound service; when it is unbound, the selection is
                // consumed without any effect.
                if (cacheService != null) {
                    String currentUrl = getCurrentUrl();
                    cacheService.cancelDownload(currentUrl);
                    return true;
                }
                return true;
            case 14: // stream
                playTrack(PlayerType.STREAM);
                break;
            case 15: // play
                playTrack(playMode);
                break;
            case 16: // pause
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                    return true;
                }
                return true;
            case 17: // stop
                // Stop is sent as an intent to AudioService, and only while the service holds this
                // playlist.
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                    return true;
                }
                return true;
            case 18: // rewind
                // Rewind seeks the service to 0 and zeroes the saved position of the playlist's
                // current item, which can be a different episode than the one shown. The on-screen
                // bar resets only when the shown track is the one playing.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.url, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        return true;
                    }
                    return true;
                }
                return true;
            case 19: // delete downloaded file
                // Delete goes through the bound service when there is one; otherwise a DELETE
                // intent starts the cache service to do it.
                if (cacheService != null) {
                    String currentUrl = getCurrentUrl();
                    cacheService.deleteFile(currentUrl);
                    return true;
                }
                Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentUrl());
                startService(intent);
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Reached only by the play-related cases, so each successful play from the menu logs one
        // Play event.
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1626919721_0d8be25b6f");
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The super call is expected to set the content view, since the lookups below need the
        // layout in place.
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1626919721_0d8be25b6f_activity_title);
        // The episode controls are supplied by a view stub; the inflated
        // layout keeps its own id.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The inflated control layout keeps no id. applyToolbarColor and onToolbarSwatchReady
        // therefore find the controls by their child ids or by the stub's id, not by a new root
        // id.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The play, pause and buttons views are registered for the context menu, so a long press
        // opens the episode actions built in onCreateContextMenu.
        if (playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            this.playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            this.pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        // Resolved only once per instance, because the field starts at -1 and is never reset.
        if (analyticsId == -1) {
            analyticsId = AppUtils.getActivityIndex(this, "com.mivorio.dev805483.app912635.Podcast_1626919721_0d8be25b6f");
        }
        // trackIndex is restored here. Loading the episode needs a playlist, and onStart fetches
        // one and then loads trackIndex or the intent's TRACK_INDEX.
        if (bundle != null) {
            trackIndex = bundle.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int requestedIndex = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast_1626919721_0d8be25b6f_PlaylistManager.getCurrentPlaylist();
                loadTrack(requestedIndex);
            }
        }
        // The ad is requested here and again in onDelayedAdLoad.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        setVolumeControlStream(3);
        // -1 asks applyToolbarColor to read the colour from the toolbar theme instead of a swatch.
        applyToolbarColor(-1);
    }

    private void applyToolbarColor(int color) {
        // -1 means: take the color from the toolbar theme
        if (color == -1) {
            // When the theme defines no toolbar style, the attribute resolves to 0 and accentColor
            // keeps its previous value. The views below are still tinted with it.
            int toolbarStyle = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.loadStyle(this, toolbarStyle));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            // SRC_IN replaces the icon's colour with accentColor while keeping the icon's own
            // transparency, so both play and pause icons take the accent colour.
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTimeLabel = (TextView) findViewById(R.id.time_current);
        // The time, status, track and date labels all take the same accent colour as the icons.
        if (currentTimeLabel != null) {
            currentTimeLabel.setTextColor(accentColor);
        }
        TextView statusLabel = (TextView) findViewById(R.id.status_text);
        if (statusLabel != null) {
            statusLabel.setTextColor(accentColor);
        }
        TextView totalTimeLabel = (TextView) findViewById(R.id.time_total);
        if (totalTimeLabel != null) {
            totalTimeLabel.setTextColor(accentColor);
        }
        TextView trackLabel = (TextView) findViewById(R.id.track_text);
        if (trackLabel != null) {
            trackLabel.setTextColor(accentColor);
        }
        TextView dateLabel = (TextView) findViewById(R.id.date_text);
        if (dateLabel != null) {
            dateLabel.setTextColor(accentColor);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        // After the default items, the episode items are added only when both the cache service
        // and the playlist are available; otherwise the menu has just its header title.
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        if (contextMenu == null) {
            return;
        }
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // There are three cases. A remote, uncached item gets download, cancel, stream, pause
            // and stop options. With no playback service, only Play is offered. Otherwise Play,
            // Pause and Stop follow the playback state.
            if (item != null && item.isRemote() && !cacheService.hasCachedFile(getCurrentUrl())) {
                CacheItem.CacheState status;
                // Download entries need the static switch and a status that is not already QUEUED,
                // DOWNLOADING, DOWNLOADED or PLAYING.
                if (canDownload && isDownloadable(getCurrentUrl())) {
                    addMenuItem(contextMenu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(contextMenu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUrl())) {
                    addMenuItem(contextMenu, 13, R.string.audio_context_menu_cancel_download);
                }
                // Stream is offered unless the cache status is STREAMING, DOWNLOADING, DOWNLOADED,
                // PLAYING or PAUSED.
                if (cacheService != null && (status = cacheService.getStatus(getCurrentUrl())) != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING && status != CacheItem.CacheState.PAUSED) {
                    addMenuItem(contextMenu, 14, R.string.audio_context_menu_stream);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                // Without a service, isPlayingCurrentTrack is false, so the short-circuit adds
                // Play without reaching audioService.
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Rewind appears only once the bar has moved past zero. The seekBar field is read
            // directly here, so after onStop it is null until some other path looks the view up
            // again.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(contextMenu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete appears whenever a cached file exists for the shown episode, whichever branch
            // ran above.
            if (cacheService.hasCachedFile(getCurrentUrl())) {
                addMenuItem(contextMenu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Adds an item only when its id is not already in the menu, so an entry added earlier for the
     * same id is not duplicated.
     */
    private static void addMenuItem(ContextMenu contextMenu, int itemId, int titleId) {
        MenuItem findItem = contextMenu.findItem(itemId);
        if (findItem == null) {
            contextMenu.add(0, itemId, 0, titleId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // The download, cancel, delete and go-to items are kept in fields so their visibility can
        // be toggled later without rebuilding the menu.
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        this.goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        // Share is pinned to the toolbar with its own icon when showShareItem is true; otherwise
        // it is removed from the menu.
        if (showShareItem) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                // SHOW_AS_ACTION_ALWAYS keeps share on the toolbar instead of
                // in the overflow.
                findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (findItem != null) {
                    findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // A delayed ad load reuses the same content layout as onCreate.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The blink timer is stopped before the activity is torn down.
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Storing the new intent lets onStart, which reads getIntent(), see the new TRACK_INDEX as
        // well.
        setIntent(intent);
        // The playlist manager's current playlist replaces the shown one when it has one; then the
        // requested track is loaded if an index was given.
        Playlist newPlaylist = Podcast_1626919721_0d8be25b6f_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
            this.playlist = newPlaylist;
        }
        int requestedIndex = intent.getIntExtra("TRACK_INDEX", -1);
        if (requestedIndex != -1) {
            loadTrack(requestedIndex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent;
        // Preferences and share only build an intent and break to the single startActivity call at
        // the end; every other case returns on its own.
        switch (menuItem.getItemId()) {
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUrl());
                    return true;
                }
                return true;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteFile(getCurrentUrl());
                    return true;
                }
                Intent deleteIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentUrl());
                startService(deleteIntent);
                return true;
            case R.id.download:
                if (cacheService != null) {
                    cacheService.download(getCurrentUrl(), false);
                    return true;
                }
                Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentUrl());
                downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                startService(downloadIntent);
                return true;
            case R.id.goto_current_track:
                // Jumps to the playlist's current track. An index of -1 gives the "no current
                // track" toast, and a missing playlist gives an error toast.
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        loadTrack(currentIndex);
                        return true;
                    }
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    return true;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.rewind:
                // Same rewind steps as the context-menu case, including zeroing the saved position
                // of the playlist's current item.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.url, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    return true;
                }
                return true;
            case R.id.share:
                // The share text falls back to the activity title. With a playlist it becomes
                // "title (details) url", with the parentheses added only when author, category or
                // date exists. Example: title "Ep 5", author "Host", a parseable date and no
                // category gives "Ep 5 (Host, <date>) <url>".
                String listeningTo = getTitle().toString();
                if (playlist != null) {
                    // With a playlist but no item at trackIndex, shareText stays empty and the
                    // shared message carries an empty episode part.
                    String shareText = "";
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        String title = item.title;
                        boolean hasAuthor = item.author != null && item.author.length() > 0;
                        boolean hasCategory = item.category != null && item.category.length() > 0;
                        boolean hasDate = item.pubDate != null && item.pubDate.length() > 0;
                        if (hasAuthor || hasCategory || hasDate) {
                            String details = title + " (";
                            if (hasAuthor) {
                                details = details + item.author;
                                if (hasCategory) {
                                    details = details + ", " + item.category;
                                }
                                if (hasDate) {
                                    // A date that DateParser cannot parse is left out. The ", "
                                    // separator is added only after an earlier detail.
                                    Date date = DateParser.parse(item.pubDate);
                                    if (date != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasCategory) {
                                details = details + item.category;
                                if (hasDate) {
                                    Date date = DateParser.parse(item.pubDate);
                                    if (date != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(item.pubDate);
                                if (date != null) {
                                    details = details + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            title = details + ")";
                        }
                        String prefix = title + " ";
                        shareText = prefix + item.url;
                    }
                    listeningTo = shareText;
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                // The text is wrapped in the listening_to format string and offered to any app
                // that accepts plain-text ACTION_SEND.
                shareIntent.putExtra("android.intent.extra.TEXT", getString(R.string.listening_to, listeningTo));
                intent = shareIntent;
                break;
            case R.id.stop:
                if (isPlaylistActive()) {
                    // Stop is only requested when the service holds this playlist, so playback of
                    // another list is never stopped from here.
                    Intent stopIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                    return true;
                }
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
        startActivity(intent);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current-track is shown only when the service holds this playlist and the
        // playlist's current index is set but differs from the shown track. Example: playing index
        // 3 while showing index 5 shows it.
        if (goToCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                goToCurrentTrackItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                goToCurrentTrackItem.setVisible(false);
            }
        }
        // Download shows for a remote, uncached, downloadable item. Cancel shows while QUEUED or
        // DOWNLOADING, and delete when a cached file exists. All three are hidden when downloads
        // are switched off or the cache service is unbound.
        if (canDownload && cacheService != null && playlist != null) {
            String currentUrl = getCurrentUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isRemoteUncached = item != null && item.isRemote() && !cacheService.hasCachedFile(currentUrl);
            if (downloadItem != null) {
                downloadItem.setVisible(isRemoteUncached && isDownloadable(currentUrl));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isRemoteUncached && isQueuedOrDownloading(currentUrl));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(cacheService.hasCachedFile(getCurrentUrl()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saved under the same "Track" key that onCreate reads back.
        bundle.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The playlist comes from the playlist manager on the first start. Then the saved track
        // or, failing that, the intent's TRACK_INDEX is loaded.
        if (playlist == null) {
            this.playlist = Podcast_1626919721_0d8be25b6f_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int requestedIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (requestedIndex != -1) {
                        loadTrack(requestedIndex);
                    }
                }
            }
        }
        // The play mode is re-read on every start, so a change made in preferences applies on
        // return.
        playMode = PodcastPreferences.getPlayMode(this);
        // The pending flag stops a second bindService while a connection is still in flight;
        // onStop clears it.
        if (!audioBound && !audioBindPending) {
            audioBindPending = true;
            Intent audioIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;
            Intent cacheIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so unbinding in onStop does not by
            // itself end it and downloads can continue.
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast_1626919721_0d8be25b6f_cache.dat");
        }
        // Each receiver is registered only while its field is null. onStop unregisters it and
        // nulls the field, so each start-stop pair registers once.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }
        // updateSeekBar returns early while the playback service is not yet bound; the connection
        // callback calls it again once it connects.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The cache is saved through the service before the reference is dropped below; afterwards
        // cacheService is null.
        AudioCacheService.saveCache(this, cacheService);
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindPending = false;
            this.audioService = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
            cacheService = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            this.audioReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            this.cacheReceiver = null;
        }
        // The cached views are cleared so later calls look them up again.
        statusTextView = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 means no swatch colour, so the layouts keep their backgrounds. The
        // foreground still goes to applyToolbarColor, where -1 triggers the theme lookup.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(foregroundColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    private void loadTrack(int index) {
        String descriptionText;
        // With no playlist or no item at the index, nothing changes, not even trackIndex.
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        trackIndex = index;
        String title = item.title;
        String description = item.description;
        String dateText = "";
        if (item.pubDate != null && item.pubDate.length() > 0) {
            Date published = DateParser.parse(item.pubDate);
            Date date = new Date();
            if (published != null) {
                // A parseable date is shown relative to now at minute resolution, such as an
                // abbreviated "3 days ago". An unparseable one is shown as the raw pubDate text.
                dateText = DateUtils.getRelativeTimeSpanString(published.getTime(), date.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
            } else {
                dateText = item.pubDate;
            }
        }
        TextView titleView = (TextView) findViewById(R.id.title_text);
        if (titleView != null) {
            titleView.setText(title);
        }
        TextView trackView = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // The position is 1-based. For example, trackIndex 0 in a 12-item playlist passes 1
            // and 12 to the x_of_y format.
            String trackPosition = getString(R.string.x_of_y, new Object[]{Integer.valueOf(trackIndex + 1), Integer.valueOf(playlist.size())});
            if (trackView != null) {
                trackView.setText(trackPosition);
                trackView.setVisibility(View.VISIBLE);
            }
        } else if (trackView != null) {
            trackView.setVisibility(View.GONE);
        }
        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (dateText != null && dateText.length() > 0) {
            if (dateView != null) {
                dateView.setText(dateText);
                dateView.setVisibility(View.VISIBLE);
            }
        } else if (dateView != null) {
            dateView.setVisibility(View.GONE);
        }
        TextView descriptionView = (TextView) findViewById(R.id.description_text);
        if (descriptionView != null) {
            // Only a null description is replaced with the no_description text; an empty one is
            // shown as it is.
            if (description == null) {
                descriptionText = getString(R.string.no_description);
            } else {
                descriptionText = description;
            }
            descriptionView.setText(descriptionText);
        }
        TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
        View artistLineView = findViewById(R.id.artist_line);
        TextView artistView = (TextView) findViewById(R.id.artist_text);
        String artist = "";
        if ("".length() > 0) {
            if (artistHeadingView != null) {
                artistHeadingView.setVisibility(View.VISIBLE);
            }
            if (artistLineView != null) {
                artistLineView.setVisibility(View.VISIBLE);
            }
            if (artistView != null) {
                artistView.setText(artist);
                artistView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeadingView != null) {
                artistHeadingView.setVisibility(View.GONE);
            }
            if (artistLineView != null) {
                artistLineView.setVisibility(View.GONE);
            }
            if (artistView != null) {
                artistView.setVisibility(View.GONE);
            }
        }
        // The status label comes from the cache. The download bar is hidden unless this episode is
        // still DOWNLOADING, so a bar left over from another episode disappears.
        updateStatusFor(item.url);
        if (getCacheStatus(item.url) != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }
        restoreProgress(item.url);
        // Duration is stored in seconds, but the seek bar works in milliseconds. For example, 1800
        // s gives a max of 1,800,000. A duration of 0 or less leaves the total text and max from
        // the previous episode.
        if (item.duration > 0) {
            setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
            if (getSeekBar() != null) {
                this.seekBar.setMax(item.duration * 1000);
            }
        }
        // The menus are refreshed before syncing controls, and loading always logs a Show Track
        // event with the episode title.
        updateOptionsMenu();
        updateMenuItems();
        syncWithService();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast (" + AppUtils.getActivityLabel(this, analyticsId) + ")", "Show Track", title);
    }

    /**
     * Applies the playback service's current state to a freshly loaded track, using the same rules
     * as the state-change receiver.
     */
    private void syncWithService() {
        if (audioService == null) {
            return;
        }
        boolean sameTrack = isPlayingCurrentTrack();
        // The pause button is shown only if the service is playing this very track. For any other
        // track the play button shows and blinking stops.
        boolean isPlaying = audioService.isPlaying() && sameTrack;
        updateControls(isPlaying);
        if (!sameTrack) {
            stopBlinking();
            return;
        }
        AudioService.PlaybackState serviceState = audioService.getState();
        if (serviceState == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            stopBlinking();
            CacheItem.CacheState cacheState = resolveCacheState(getCurrentUrl(), CacheItem.CacheState.PLAYING);
            updateStatus(cacheState);
        } else if (serviceState == AudioService.PlaybackState.Paused) {
            startBlinking();
            updateStatus(CacheItem.CacheState.PAUSED);
        } else if (serviceState == AudioService.PlaybackState.Stopped) {
            resetProgress();
            stopBlinking();
            CacheItem.CacheState cacheState = resolveCacheState(getCurrentUrl(), CacheItem.CacheState.STOPPED);
            updateStatus(cacheState);
        } else if (serviceState == AudioService.PlaybackState.Preparing) {
            stopBlinking();
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                // Buffering text is shown only for a remote item without a cached file; an unbound
                // cache service counts as not cached.
                if (item != null && item.isRemote() && (cacheService == null || !cacheService.hasCachedFile(item.url))) {
                    setStatusText(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Puts the seek bar and time label back to 0 and "0:00", finding the bar first if needed.
     */
    private void resetProgress() {
        if (seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateSeekBar() {
        // The bar is always looked up again here, so it also recovers after onStop cleared the
        // field.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }
        // With this track prepared in the service, the live duration and position are shown.
        // Otherwise the position saved in the cache is shown, or zero when there is none.
        boolean isThisTrack = playlist != null && playlist.isSame(audioService.getPlaylist()) && audioService.audioPlaylistIndex == trackIndex;
        if (audioService.isMediaPlayerPrepared() && isThisTrack) {
            this.seekBar.setMax(audioService.getDuration());
            int currentTrackPosition = audioService.getCurrentTrackPosition();
            if (currentTrackPosition > 0) {
                this.seekBar.setProgress(currentTrackPosition);
                setCurrentTimeText(TimeFormatter.formatMillis(currentTrackPosition));
            } else {
                this.seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            int duration = audioService.getDuration();
            setTotalTimeText(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");
            if (audioService.isPlaying()) {
                // A running track starts the once-a-second progressUpdater, which keeps re-posting
                // itself while playback continues.
                this.seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            AudioItem item = this.playlist != null ? playlist.getItem(trackIndex) : null;
            if (cacheService != null && item != null) {
                int savedProgress = cacheService.getProgress(item.url);
                if (savedProgress > 0) {
                    this.seekBar.setProgress(savedProgress);
                    setCurrentTimeText(TimeFormatter.formatMillis(savedProgress));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            } else {
                this.seekBar.setProgress(0);
            }
        }
        // A drag moves playback only when the service is playing this track. The label and saved
        // position are always updated, so a later play starts from the dragged spot through
        // SEEK_TO.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (playlist != null && playlist.isSame(audioService.getPlaylist()) && audioService.audioPlaylistIndex == trackIndex) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.formatMillis(progress));
                    if (cacheService != null) {
                        cacheService.setProgress(getCurrentUrl(), progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        // The pause button shows only when the service is playing and it is this track.
        updateControls(audioService.isPlaying() && isThisTrack);
    }

    private void stopBlinking() {
        // Does nothing until the time label has been found. Otherwise it stops the timer and
        // forces the label visible, so it never stays hidden after a blink.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void updateStatus(CacheItem.CacheState cacheState) {
        if (statusTextView == null) {
            this.statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView == null) {
            return;
        }
        // STOPPED and READY clear the label; every other state shows the label text its CacheState
        // supplies.
        if (cacheState == CacheItem.CacheState.STOPPED || cacheState == CacheItem.CacheState.READY) {
            statusTextView.setText("");
        } else {
            String label = cacheState.getLabel(this);
            statusTextView.setText(label);
        }
    }

    /**
     * Writes free text into the status label, such as buffering, errors or download progress,
     * bypassing the CacheState labels.
     */
    private void setStatusText(String text) {
        if (statusTextView == null) {
            this.statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView == null) {
            return;
        }
        statusTextView.setText(text);
    }

    /**
     * Does nothing while the cache service is unbound, so the previous status text stays.
     */
    private void updateStatusFor(String url) {
        if (cacheService != null) {
            CacheItem.CacheState status = cacheService.getStatus(url);
            updateStatus(status);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            this.downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void playTrack(PlayerType playerType) {
        int cacheProgress;
        // Nothing plays without a playlist and a valid trackIndex. Otherwise the service is given
        // this playlist and marked active before the item is checked.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }
        // Local files, assets and live streams always play directly; remote items are played
        // from cache, streamed, or downloaded, in that order of preference.
        if (!item.isLocalFile() && !item.isAsset() && !item.isLiveStream()) {
            // Items that are neither local, asset nor remote are ignored here.
            if (!item.isRemote()) {
                return;
            }
            // A remote item plays in this order of preference: its cached file, a stream when the
            // mode is STREAM, or a download that autoplays when the item is downloadable. Without
            // the cache service, the user gets a toast instead.
            if (cacheService == null) {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            } else if (cacheService.hasCachedFile(item.url)) {
                Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
                // The bar's current position is sent as SEEK_TO and saved in the cache, so
                // playback resumes at the shown spot.
                if (getSeekBar() != null) {
                    cacheProgress = this.seekBar.getProgress();
                } else {
                    cacheProgress = 0;
                }
                intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", cacheProgress);
                cacheService.setProgress(item.url, cacheProgress);
                // The label says STREAMING if the service is already streaming this file, and
                // PLAYING otherwise.
                boolean streaming = audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming();
                if (streaming) {
                    updateStatus(CacheItem.CacheState.STREAMING);
                } else {
                    updateStatus(CacheItem.CacheState.PLAYING);
                }
                startAndBindService(intent);
            } else if (playerType == PlayerType.STREAM) {
                Intent streamIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                streamIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
                streamIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
                if (getSeekBar() != null) {
                    cacheProgress = this.seekBar.getProgress();
                } else {
                    cacheProgress = 0;
                }
                streamIntent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", cacheProgress);
                cacheService.setProgress(item.url, cacheProgress);
                // The reverse of the cached case: PLAYING if this file is already streaming or
                // buffering, and STREAMING for a new stream.
                boolean playing = audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreamingOrBuffering();
                if (playing) {
                    updateStatus(CacheItem.CacheState.PLAYING);
                } else {
                    updateStatus(CacheItem.CacheState.STREAMING);
                }
                startAndBindService(streamIntent);
            } else if (isDownloadable(item.url)) {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    // A download needs external storage. The current position is saved first, so
                    // autoplay after the download can resume there.
                    if (NetworkState.isExternalStorageAvailable()) {
                        cacheService.setProgress(item.url, getSeekBar() != null ? this.seekBar.getProgress() : 0);
                        // download(url, true) returns false when it cannot start, and the user
                        // gets a toast.
                        if (!cacheService.download(url, true)) {
                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else {
            // Local files, assets and live streams are played directly, with the same SEEK_TO
            // handling as the cached case.
            Intent playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
            if (getSeekBar() != null) {
                cacheProgress = this.seekBar.getProgress();
            } else {
                cacheProgress = 0;
            }
            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", cacheProgress);
            if (cacheService != null) {
                cacheService.setProgress(item.url, cacheProgress);
            }
            updateStatus(CacheItem.CacheState.PLAYING);
            startAndBindService(playIntent);
        }
    }

    private void startAndBindService(Intent intent) {
        // The play intent is always started. If already bound, only the seek bar is refreshed;
        // otherwise the same intent is used to bind.
        startService(intent);
        if (audioBound) {
            updateSeekBar();
            return;
        }
        audioBindPending = true;
        bindService(intent, audioConnection, BIND_AUTO_CREATE);
    }

    private void pausePlayback() {
        boolean onThisTrack = false;
        if (audioService == null || playlist == null) {
            return;
        }
        // Pause applies only when the service plays this exact track. The PAUSED status is written
        // to the cache before the PAUSE intent is sent.
        if (playlist.isSame(audioService.getPlaylist()) && audioService.audioPlaylistIndex == trackIndex) {
            onThisTrack = true;
        }
        if (onThisTrack) {
            if (cacheService != null) {
                String currentUrl = getCurrentUrl();
                cacheService.setStatus(currentUrl, CacheItem.CacheState.PAUSED);
            }
            Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * True when the service holds this playlist, whatever track it is on. isPlayingCurrentTrack
     * below also requires the service's index to equal trackIndex.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    private boolean isPlayingCurrentTrack() {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && audioService.audioPlaylistIndex == trackIndex;
    }

    private boolean isCurrentFile(String file) {
        return file != null && file.length() > 0 && file.equals(getCurrentUrl());
    }

    /**
     * Downloadable means the cache service is bound and the status is none of QUEUED, DOWNLOADING,
     * DOWNLOADED or PLAYING. NONE, CANCELLED and ERROR therefore all allow a new download.
     */
    private boolean isDownloadable(String url) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState status = cacheService.getStatus(url);
        return status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
    }

    private boolean isQueuedOrDownloading(String url) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState status = cacheService.getStatus(url);
        return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Narrower than isQueuedOrDownloading; updateMenuItems uses it to show the cancel item only
     * while DOWNLOADING.
     */
    private boolean isDownloading(String url) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState status = cacheService.getStatus(url);
        return status == CacheItem.CacheState.DOWNLOADING;
    }

    private void updateControls(boolean playing) {
        if (playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            // While playing, a tap on the buttons area pauses; otherwise it plays. Exactly one of
            // the play and pause buttons is visible.
            this.buttonsView.setOnClickListener(playing ? pauseListener : playListener);
        }
        if (playButton != null) {
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    private void updateOptionsMenu() {
        // Shows go-to-current-track when a track is loaded, the service holds this playlist, and
        // the playlist's current index differs from the shown track. The menu is rebuilt only when
        // visibility actually changes.
        if (goToCurrentTrackItem != null) {
            boolean isVisible = goToCurrentTrackItem.isVisible();
            boolean shouldShow = false;
            if (audioService != null && trackIndex != -1 &&
                    isPlaylistActive() && !isCurrentTrack()) {
                shouldShow = true;
            }
            if (isVisible != shouldShow) {
                goToCurrentTrackItem.setVisible(shouldShow);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Applies the download, cancel and delete visibility rules in place, but asks for a menu
     * rebuild only when at least one item changed. Unlike onPrepareOptionsMenu, it does not
     * consult the static download switch.
     */
    private void updateMenuItems() {
        boolean changed = false;
        if (cacheService != null && playlist != null) {
            String currentUrl = getCurrentUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isRemoteUncached = item != null && item.isRemote() && !cacheService.hasCachedFile(currentUrl);
            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean showDownload = isRemoteUncached && isDownloadable(currentUrl);
                if (isVisible != showDownload) {
                    downloadItem.setVisible(showDownload);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean showCancel = isRemoteUncached && isDownloading(currentUrl);
                if (isVisible != showCancel) {
                    cancelDownloadItem.setVisible(showCancel);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean showDelete = cacheService.hasCachedFile(getCurrentUrl());
                if (isVisible != showDelete) {
                    deleteItem.setVisible(showDelete);
                    changed = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
        }
        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    // refreshes the seek bar once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar == null || audioService == null) {
                return;
            }
            // The chain ends once the service is neither playing nor paused. It re-posts only
            // while playing, so a pause stops it until updateSeekBar starts it again.
            if (!audioService.isPlaying() && !audioService.isPaused()) {
                return;
            }
            boolean samePlaylist = playlist != null && playlist.isSame(audioService.getPlaylist());
            // Ticks while another track is playing leave this bar untouched, but the updater keeps
            // running.
            if (samePlaylist && audioService.audioPlaylistIndex == trackIndex) {
                int currentTrackPosition = audioService.getCurrentTrackPosition();
                if (currentTrackPosition > 0) {
                    seekBar.setProgress(currentTrackPosition);
                    setCurrentTimeText(TimeFormatter.formatMillis(currentTrackPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    private void restoreProgress(String url) {
        int progress;
        // A positive stored value moves the bar; zero or a missing entry resets it to the start.
        if (cacheService != null && (progress = cacheService.getProgress(url)) > 0 && getSeekBar() != null) {
            this.seekBar.setProgress(progress);
            setCurrentTimeText(TimeFormatter.formatMillis(progress));
        } else if (cacheService != null && getSeekBar() != null) {
            this.seekBar.setProgress(0);
            setCurrentTimeText("0:00");
        }
    }
}
