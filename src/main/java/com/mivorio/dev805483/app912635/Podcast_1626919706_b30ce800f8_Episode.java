/*
 * Shows one podcast episode from a shared playlist and drives its playback, download and cached
 * position through two bound services, AudioService and AudioCacheService. onStart takes the
 * playlist from the playlist manager, loads the shown track, binds both services and registers
 * three local broadcast receivers; onStop saves the cache, unbinds and unregisters, so each
 * visible period starts from fresh bindings. The field trackIndex is the item on screen, while the
 * service's playlist index is the item being played, and most UI decisions compare the two. User
 * actions go out as direct service calls when bound or as service intents otherwise, and the
 * resulting state comes back through the receivers, which update the status text, seek bar,
 * play/pause buttons and menus.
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
import android.media.AudioManager;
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

import com.mivorio.dev805483.app912635.AudioService.PlaybackState;
import com.mivorio.dev805483.app912635.CacheItem.CacheState;

import java.util.Date;

/**
 * The lifecycle and menu overrides here plug into MivorioActivity; the small overrides at the end
 * answer toolbar, analytics and parent-navigation questions for that base class.
 */
public class Podcast_1626919706_b30ce800f8_Episode extends MivorioActivity {

    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it with
     * the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    /**
     * Set only after a non-null service comes back in onServiceConnected; onStop clears it
     * together with audioServiceStarting so the next onStart binds again.
     */
    private boolean serviceBound;
    /**
     * Raised just before bindService so that onStart and startAudioService don't issue a second
     * bind while the first is still pending.
     */
    private boolean audioServiceStarting;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Unlike serviceBound, this is set on connection even when the binder's reference yields no
     * service, so the flag alone doesn't prove audioCacheService is usable.
     */
    private boolean cacheBound;
    private boolean cacheStarting;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private Playlist playlist;

    /**
     * Package-visible; onCreate fills it from AppUtils.getActivityIndex only while it is still -1,
     * and loadTrack uses it to build the analytics category.
     */
    int defaultTrackIndex = -1;

    /**
     * Index of the item shown on screen, -1 before any track loads; it is saved as "Track" and can
     * differ from the playlist's current index, which follows the player.
     */
    private int trackIndex = -1;
    /**
     * Flipped on every blink tick, so it holds the visibility the next tick will apply.
     */
    private boolean currentTimeVisible;
    /**
     * Nothing in this class assigns it, so onCreateOptionsMenu always takes the branch that shows
     * the share item.
     */
    private boolean shareEnabled = true;
    private static boolean downloadEnabled = true;
    /**
     * Replaced in onStart with the stored preference; the play button and the PLAY context item
     * use it to choose between streaming and downloading uncached remote items.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private TextView statusTextView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Created with the activity, so its posted runnables run on the thread that built it; the
     * DELETED handler uses it for the delayed status restore.
     */
    private final Handler handler = new Handler();
    private int themeColor = -536870913;
    private int toolbarColor;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * The four menu fields stay null until onCreateOptionsMenu runs, which is why every updater
     * checks them before use.
     */
    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;

    /**
     * Kept as single instances so updatePlayPauseButtons can swap the container's listener between
     * them without allocating.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Lazily re-finds the seek bar because onStop drops the cached view; callers check this for
     * null and then use the field directly.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Plays with the preferred player type, then records a fixed "Play" analytics event for this
     * podcast.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            startPlayback(playerType);

            // Record the play action for analytics.
            Podcast_1626919706_b30ce800f8_Episode.this.getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1626919706_b30ce800f8");
        }
    }

    /**
     * Pausing only acts when the player is on the shown track; see pausePlayback.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    // Toggles the visibility of the current time to make it blink.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Applies the stored flag and then flips it, so starting from false the ticks go
        // invisible, visible, invisible, and so on.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(currentTimeVisible ? View.VISIBLE : View.INVISIBLE);
                currentTimeVisible = !currentTimeVisible;
            }
        }
    });

    /**
     * Guarded for null only; repeated starts are left to BlinkTimer.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Restores VISIBLE after stopping so a stop between ticks never leaves the current time
     * hidden.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reconciles this screen's playlist with the one the service holds, then refreshes the seek
     * bar, the menu and the paused-blink state.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // If the binder's reference yields no service, the connection is ignored and
            // serviceBound stays false.
            ServiceBinder b = (ServiceBinder)binder;
            audioService = (AudioService) b.serviceReference.get();
            if (audioService == null) return;
            serviceBound = true;
            updateSeekBar();
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service gets our playlist; a matching one replaces ours so both share
                // one object and its current index follows the player; a different one is replaced
                // only when it isn't preparing, playing or paused, so active playback of another
                // playlist is never taken over.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Player type 2 is the value AudioServiceReceiver requires before it treats a
                    // STATE_CHANGED broadcast as belonging to this screen.
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                } else if (servicePlaylist.playbackState != PlaybackState.Preparing &&
                           servicePlaylist.playbackState != PlaybackState.Playing &&
                           servicePlaylist.playbackState != PlaybackState.Paused) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Rebuilds the options menu so onPrepareOptionsMenu can recompute the
                // go-to-current-track item against the now-known service playlist.
                supportInvalidateOptionsMenu();
                if (audioService != null) {
                    // Blink starts only when the player sits paused on the shown index and its
                    // current item is the same item, because a paused other track must not make
                    // this page blink.
                    if (playlist.getCurrentIndex() == trackIndex && audioService.state == PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null) {
                            if (item.isSameItem(audioService.getCurrentItem())) {
                                startBlink();
                            }
                        }
                    }
                }

            } else {
                // See if service is playing our playlist, in which case we'll
                // set the playlist and position to match the service.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0
                        && audioService.getPlayerType() == 2) {
                    // With no playlist of its own, the screen adopts the service's playlist only
                    // when it was started from this activity, matched by full class name or by the
                    // stored activity name.
                    String className = Podcast_1626919706_b30ce800f8_Episode.this.getClass().getName();
                    if (className.equals(servicePlaylist.activityClassName)
                            || className.contains(servicePlaylist.activityName)) {
                        playlist = servicePlaylist;
                        // Shows whatever track the player is on, so reopening the page lands on
                        // the playing episode.
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Both cache files are loaded on every connection, the shared "audio_cache.dat" first
            // and then this podcast's file merged into it; onStart repeats the same pair when the
            // cache is already bound.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            if (audioCacheService != null) {
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast_1626919706_b30ce800f8_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Once the cache is available the shown track's download status and, when
                        // the player isn't on it, its saved position can be shown; loadTrack may
                        // have run before the binding finished.
                        updateStatus(item.uri);
                        // Keep the player's position when this track is the one being played.
                        if (audioService == null
                                || !playlist.isSamePlaylist(audioService.getPlaylist())
                                || audioService.trackIndex != trackIndex) {
                            restoreProgress(item.uri);
                        }
                    }
                    // Menu visibility depends on cache state, so it is recomputed now that the
                    // cache can be queried.
                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clearing the reference makes every cache-dependent check fall back to its unbound
            // behaviour.
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Returns the shown item's URI, or an empty string when there is no playlist or no item at
     * trackIndex; receivers reject empty broadcast URIs before comparing, so an empty key never
     * matches a real file.
     */
    private String getCurrentFileKey() {
        String key = "";
        if (playlist != null) {
            AudioItem info = playlist.getItem(trackIndex);
            if (info != null) {
                key = info.uri;
            }
        }
        return key;
    }

    /**
     * Dispatches on the cache broadcast action; apart from LOADED, each branch acts only when the
     * broadcast names the shown file, so events for other episodes are ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
                // Only the two cache files this screen loads are of interest; a LOADED event for
                // any other file leaves the menus as they are.
                if (filename != null &&
                    (filename.equals("audio_cache.dat") ||
                     filename.equals("Podcast_1626919706_b30ce800f8_cache.dat"))) {

                    updateMenuItems();
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileKey())) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                       "com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileKey())) {
                        // The download bar is hidden before the status changes so a finished
                        // download doesn't leave a full bar on screen.
                        hideDownloadProgress();
                        updateMenuItems();
                        setStatusText(CacheState.DOWNLOADED);
                        if (audioCacheService != null && playlist != null) {
                            // -1 here only means the player is not on this track. In that case only
                            // the status is written. Otherwise the player's current position is
                            // stored together with the DOWNLOADED status.
                            int seekPosition = isCurrentTrackActive() ? audioService.getCurrentPosition() : -1;
                            // isCurrentTrackActive requires audioService to be non-null, so the
                            // position read above is reached only with a bound player.
                            if (seekPosition != -1) {
                                audioCacheService.setPositionAndStatus(fromUri, seekPosition, CacheState.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileKey())) {
                        // Briefly show the "deleted" message as status, then show the
                        // status of the current file again.
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            // After the delay the status is rebuilt from live state: playing or
                            // paused wins over the stored cache status, and the menu is refreshed
                            // so the delete item disappears.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusText(CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusText(CacheState.PAUSED);
                                        } else if (audioCacheService != null) {
                                            CacheState cs = audioCacheService.getStatus(getCurrentFileKey());
                                            setStatusText(cs);
                                        }
                                    } else if (audioCacheService != null) {
                                        CacheState cs = audioCacheService.getStatus(getCurrentFileKey());
                                        setStatusText(cs);
                                    }
                                    updateMenuItems();
                                }
                            }, 4500); // Longer than Toast.LENGTH_LONG
                        }
                        // The toast and the status message are shown together; the status reverts
                        // only after the toast has had time to finish.
                        Toast.makeText(
                                Podcast_1626919706_b30ce800f8_Episode.this,
                                context.getString(R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileKey())) {
                        setStatusText(CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileKey())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusText(CacheState.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFileKey())) {
                        String statusString = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATUS");
                        if (statusString != null) {
                            // The STATUS extra must be an exact CacheState constant name, because
                            // valueOf throws IllegalArgumentException for anything else.
                            CacheState status = CacheState.valueOf(statusString);
                            setStatusText(status);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles player broadcasts; state changes are applied only when they concern this playlist's
     * current item and that item is the one on screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                int t = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                AudioItem i = (AudioItem) intent
                        .getParcelableExtra("com.mivorio.dev805483.app912635.extra.CURRENT_ITEM");
                // Any state change for another player type, another item or another track resets
                // the controls to idle; for example, with the player on index 3 and the page
                // showing index 5, the seek bar goes to 0:00, the play button shows and blinking
                // stops.
                if (t != 2 || playlist == null || i == null
                        || playlist.getCurrentIndex() != trackIndex || !i.isSameItem(playlist.getCurrentItem())) {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlink();
                    return;
                }
                // The STATE extra must be a non-null PlaybackState constant name, or valueOf
                // throws.
                PlaybackState playbackState = PlaybackState.valueOf(state);
                updatePlayPauseButtons(playbackState == PlaybackState.Playing);
                if (playbackState == PlaybackState.Playing) {
                    updateSeekBar();
                    stopBlink();
                    // A stored cache state such as DOWNLOADED is preferred over the generic
                    // PLAYING label; PLAYING is shown only when the cache reports NONE or is
                    // unbound.
                    setStatusText(resolveCacheState(getCurrentFileKey(), CacheState.PLAYING));
                } else if (playbackState == PlaybackState.Paused) {
                    startBlink();
                    setStatusText(CacheState.PAUSED);
                } else if (playbackState == PlaybackState.Stopped) {
                    resetSeekBar();
                    stopBlink();
                    setStatusText(resolveCacheState(getCurrentFileKey(), CacheState.STOPPED));
                } else if (playbackState == PlaybackState.Preparing) {
                    stopBlink();
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        // "Buffering" appears only for a remote item not already in the cache,
                        // because a cached file plays from local storage.
                        if (item != null && item.isRemote() && (audioCacheService == null ||
                                          !audioCacheService.isCached(item.uri))) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
                if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
                    // Playing can mean the player moved to a new track, so the go-to-current-track
                    // item is re-evaluated.
                    updateGoToCurrentTrackItem();
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");
                // Matched by file URI rather than index, so positions for other episodes never
                // move this seek bar.
                if (isCurrentFile(file)) {
                    int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }
                    if (audioCacheService != null) {
                        // Each reported position is also written to the cache, which lets
                        // restoreProgress resume from it after the player moves on.
                        audioCacheService.setPosition(file, position);
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update for now-playing text changes.
            } else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
                // The local variable shadows the field; the comparison uses the field explicitly
                // so the screen only reloads when the player switched to a different track.
                int trackIndex = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast_1626919706_b30ce800f8_Episode.this.trackIndex) {
                    loadTrack(trackIndex);
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    // Only reported while a player is bound, so an error arriving after unbinding
                    // leaves the status untouched.
                    setStatusText(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Handles downloader progress, cancel and error broadcasts, acting only for the shown file's
     * URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileKey())) {
                        long progress = intent.getLongExtra("com.mivorio.dev805483.app912635.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev805483.app912635.extra.TOTAL_BYTES", 0);
                        // A positive total means the size is known, giving an "x of y" message and
                        // a progress bar; without it only the byte count is shown.
                        if (total > 0) {
                            setStatusMessage(TimeFormatter.formatDownloadProgress(context, progress, total,
                                    context.getString(R.string.downloading_x_of_y_bytesize)));
                            // Both values pass through the same conversion, so the bar's max and
                            // progress stay comparable; once progress reaches total, for example
                            // 10 of 10, the bar is hidden rather than left full.
                            int progressInt = TimeFormatter.toProgressValue(progress);
                            int totalInt = TimeFormatter.toProgressValue(total);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalInt);
                                downloadProgress.setProgress(progressInt);
                                downloadProgress.setVisibility(progressInt < totalInt ? View.VISIBLE : View.GONE);
                            }

                        } else {
                            setStatusMessage(TimeFormatter.formatDownloadedBytes(
                                    context,
                                    progress,
                                    context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileKey())) {
                        setStatusText(CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileKey())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusText(CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Adds an item only if its id isn't already in the menu, so a branch can request an entry
     * without checking what earlier branches added.
     */
    private static void addMenuItem(ContextMenu menu, int id, int textId) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, textId);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // This branch covers items that can play at once: no item, a non-remote item, or a
            // remote item already cached; the else branch handles remote items that still need
            // streaming or a download.
            if (item == null || !item.isRemote() ||
                audioCacheService.isCached(getCurrentFileKey())) {

                if (audioService == null) {
                    // With no player bound isCurrentTrackActive is false, so the condition
                    // short-circuits to true and Play is always offered without touching
                    // audioService.
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                    }
                }
            } else {
                // Download options require the global download switch and a cache state that isn't
                // already queued, downloading, downloaded or playing.
                if (downloadEnabled && canDownload(getCurrentFileKey())) {
                    addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileKey())) {
                    addMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }
                if (canPlay(getCurrentFileKey())) {
                    addMenuItem(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
                }
                // isCurrentTrackActive already requires a bound player, so these calls on
                // audioService only run when it exists.
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                }
            }
            // Rewind is offered only when the seek bar shows a position past the start.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
            }
            if (audioCacheService.isCached(getCurrentFileKey())) {
                addMenuItem(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu,
                menu);

        // The items are kept so later state changes can toggle them directly instead of waiting
        // for the next menu preparation.
        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (shareEnabled) {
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
        // The three-argument overload in MivorioActivity receives the inflater and a flag along
        // with the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current-track shows only when the player runs this playlist and sits on a
        // different index; for example, player index 2 with page index 4 shows it, while index -1
        // or equal indexes hide it.
        if (goToCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                goToCurrentTrackItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                goToCurrentTrackItem.setVisible(false);
            }
        }
        // Download and cancel need a remote, uncached item; cancel here also covers QUEUED, and
        // delete depends only on the file being cached.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String currentFile = getCurrentFileKey();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean downloadable = currentItem != null && currentItem.isRemote() &&
                                   !audioCacheService.isCached(currentFile);
            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && canDownload(currentFile));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(currentFile));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioCacheService.isCached(getCurrentFileKey()));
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
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.stop:
                // Stop goes out as a service intent and only when the player holds this playlist,
                // so it never stops another podcast.
                if (isCurrentPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev805483.app912635.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.rewind:
                if (isCurrentPlaylistActive()) {
                    // Rewind resets the player and the cached position of the player's current
                    // item, but the visible bar is reset only when that item is the one on screen.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentInfo = playlist.getCurrentItem();
                        if (currentInfo != null) {
                            audioCacheService.setPosition(currentInfo.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.goto_current_track:
                if (playlist != null) {
                    // Jumps to the track the player is on; -1 means the playlist has no current
                    // track, which is reported by toast instead.
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        loadTrack(index);
                    } else {
                        Toast.makeText(
                            Podcast_1626919706_b30ce800f8_Episode.this,
                            R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(
                        Podcast_1626919706_b30ce800f8_Episode.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.preferences:
                intent = new Intent(Podcast_1626919706_b30ce800f8_Episode.this,
                        PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.download:
                // When the cache is bound the download is requested directly; otherwise the
                // service is started with a DOWNLOAD intent carrying the URI and AUTOPLAY false.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileKey(), false);
                } else {
                    Intent serviceIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI",
                            getCurrentFileKey());
                    serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                return true;
            case R.id.cancel_download:
                // Cancelling is only possible through a bound cache; without one the selection is
                // consumed with no effect.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileKey());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.delete(getCurrentFileKey());
                } else {
                    Intent serviceIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI",
                            getCurrentFileKey());
                    startService(serviceIntent);
                }
                return true;
            case R.id.share:
                // Builds "title (artist, album, date) uri", omitting empty parts; for example,
                // title T with artist A only yields "T (A) " plus the URI, and with none of the
                // three it is "T " plus the URI.
                String from = "";
                String message = getTitle().toString();
                if (playlist != null) {
                    AudioItem i = playlist.getItem(trackIndex);
                    if (i != null) {
                        from = i.title;
                        String artist = i.artist;
                        String album = i.album;
                        String date = i.date;
                        int albumLength = album != null ? album.length() : 0;
                        int dateLength = date != null ? date.length() : 0;
                        if (artist != null && artist.length() > 0 ||
                                (albumLength > 0) ||
                                (dateLength > 0)) {
                            from += " (";
                            if (artist != null && artist.length() > 0) {
                                from += artist;
                                if (albumLength > 0) {
                                    from += ", " + album;
                                }
                                if (dateLength > 0) {
                                    // An unparseable date adds nothing, so with the date as the
                                    // only extra part the text ends up with empty parentheses.
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        from += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (albumLength > 0) {
                                from += album;
                                if (dateLength > 0) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        from += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (dateLength > 0) {
                                Date d = DateParser.parse(date);
                                if (d != null) {
                                    from += DateUtils.formatDateTime(this, d.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            from += ")";
                        }
                        from += " " + i.uri;
                    }
                    // With a playlist but no item at trackIndex, from is still empty and the
                    // shared text becomes empty instead of the activity title.
                    message = from;
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                        getString(R.string.listening_to, message));
                startActivity(shareIntent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Ids for the context menu built in onCreateContextMenu; they only need to be distinct within
     * that menu.
     */
    private static final int
            CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11,
            CONTEXT_MENU_DOWNLOAD = 12,
            CONTEXT_MENU_CANCEL_DOWNLOAD = 13,
            CONTEXT_MENU_STREAM = 14,
            CONTEXT_MENU_PLAY = 15,
            CONTEXT_MENU_PAUSE = 16,
            CONTEXT_MENU_STOP = 17,
            CONTEXT_MENU_REWIND = 18,
            CONTEXT_MENU_DELETE = 19;

    /**
     * Cases that break, which are stream, play and download-and-play when an item exists, fall
     * through to the analytics event at the end; every other case returns early without recording.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case CONTEXT_MENU_STREAM:
                startPlayback(PlayerType.STREAM);
                break;
            case CONTEXT_MENU_PLAY:
                startPlayback(playerType);
                break;
            case CONTEXT_MENU_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileKey(), false);
                } else {
                    intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI",
                            getCurrentFileKey());
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null) {
                            // A fresh request code keeps each play PendingIntent distinct, since
                            // Android reuses a PendingIntent whose request code and intent match
                            // an existing one.
                            int requestCode = IdGenerator.nextId();
                            PendingIntent intent2 = Podcast_1626919706_b30ce800f8.createPlayPendingIntent(
                                    this,
                                    playlist,
                                    trackIndex,
                                    item2.title,
                                    requestCode);
                            if (audioCacheService != null) {
                                // Downloads with autoplay, handing over the PendingIntent that
                                // starts playback of this track once the file arrives.
                                audioCacheService.downloadWithAutoplay(getCurrentFileKey(),
                                        false,
                                        true,
                                        intent2);
                            } else {
                                intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI",
                                        getCurrentFileKey());
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY",
                                        true);
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT",
                                        intent2);
                                startService(intent);
                            }
                            break;
                        }
                    }
                    return true;
                }
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileKey());
                }
                return true;
            case CONTEXT_MENU_DELETE:
                if (audioCacheService != null) {
                    audioCacheService.delete(getCurrentFileKey());
                } else {
                    intent = new Intent(
                            "com.mivorio.dev805483.app912635.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI",
                            getCurrentFileKey());
                    startService(intent);
                }
                return true;
            case CONTEXT_MENU_PAUSE:
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                return true;
            case CONTEXT_MENU_STOP:
                // Like the options-menu stop, this only acts when the player holds this playlist.
                if (isCurrentPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev805483.app912635.audio.action.STOP",
                            null,
                            getApplicationContext(),
                            AudioService.class);
                    startService(intent);
                }
                return true;
            case CONTEXT_MENU_REWIND:
                if (isCurrentPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setPosition(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        // Record playback requests for analytics.
        String playerName = "Podcast Episode";
        getActivityTitleForAnalytics();
        Analytics.trackEvent(playerName, "Play", "Podcast_1626919706_b30ce800f8");
        return true;
    }

    /**
     * True only when the player holds this playlist and is on the shown index; it also guarantees
     * audioService is non-null for the caller.
     */
    private boolean isCurrentTrackActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.trackIndex == trackIndex;
    }

    /**
     * Checks only the playlist, so it is true while the player plays any track of this podcast.
     */
    private boolean isCurrentPlaylistActive() {
        return audioService != null && playlist != null &&
                       playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Unlike isQueuedOrDownloading, a QUEUED file counts as not downloading here.
     */
    private boolean isDownloading(String file) {
        if (audioCacheService == null) return false;
        CacheState cs = audioCacheService.getStatus(file);
        return (cs == CacheState.DOWNLOADING);
    }

    private boolean isQueuedOrDownloading(String file) {
        if (audioCacheService == null) return false;
        CacheState cs = audioCacheService.getStatus(file);
        return (cs == CacheState.QUEUED ||
                cs == CacheState.DOWNLOADING);
    }

    /**
     * With no bound cache every predicate here returns false; for example, a PAUSED file can be
     * downloaded but canPlay refuses it.
     */
    private boolean canDownload(String file) {
        if (audioCacheService == null) return false;
        CacheState cs = audioCacheService.getStatus(file);
        return cs != CacheState.QUEUED &&
               cs != CacheState.DOWNLOADING &&
               cs != CacheState.DOWNLOADED &&
               cs != CacheState.PLAYING;
    }

    private boolean canPlay(String file) {
        if (audioCacheService == null) return false;
        CacheState cs = audioCacheService.getStatus(file);
        return cs != CacheState.STREAMING &&
               cs != CacheState.DOWNLOADING &&
               cs != CacheState.DOWNLOADED &&
               cs != CacheState.PLAYING &&
               cs != CacheState.PAUSED;
    }

    /**
     * Returns the bar's position in milliseconds, or 0 when the bar can't be found.
     */
    private int getSeekPosition() {
        int position = 0;
        if (getSeekBar() != null) {
            position = seekBar.getProgress();
        }
        return position;
    }

    /**
     * The cache is marked PAUSED before the PAUSE intent is sent, so the stored status already
     * matches when the state broadcast comes back.
     */
    private void pausePlayback() {
        if (isCurrentTrackActive()) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFileKey(), CacheState.PAUSED);
            }
            startService(new Intent("com.mivorio.dev805483.app912635.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class));
        }
    }

    /**
     * The intent is always started so the service receives the command, and a bind follows only
     * when no connection exists yet.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            // Service not yet bound, so set a flag so we don't try to start the service again,
            // then bind to it.
            audioServiceStarting = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Starts or queues playback of the shown track. The player is handed this playlist and told to
     * play when ready before any PLAY intent is sent, so the TRACK_INDEX extra refers to this
     * playlist. Local and content items and live streams always play. Remote items play if they
     * are cached, or if the chosen type is STREAM. Otherwise they are downloaded with autoplay, if
     * canDownload allows it. In every playing path the seek bar position goes out as SEEK_TO and
     * is also saved in the cache, so both sides agree on where playback resumes.
     */
    private void startPlayback(PlayerType type) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                // The playlist and play-when-ready go to a bound player before any PLAY intent, so
                // the TRACK_INDEX extra resolves against this playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setPlayWhenReady(true);
                }
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    if (item.isLocalFile() || item.isContentUri() || item.isUnsupported()) {
                        Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY",
                                                   null,
                                                   getApplicationContext(),
                                                   AudioService.class);
                        intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX",
                                        trackIndex);
                        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE",
                                        2);
                        // The bar counts milliseconds, because loadTrack sets its max to the
                        // duration in seconds times 1000, so the value fits SEEK_TO directly.
                        int position = getSeekPosition();
                        intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO",
                                        position);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(item.uri, position);
                        }
                        setStatusText(CacheState.PLAYING);
                        startAudioService(intent);
                    } else if (!item.isUnsupported() && item.isRemote()) {
                        if (audioCacheService != null) {
                            if (audioCacheService.isCached(item.uri)) {
                                Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioService.class);
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX",
                                                trackIndex);
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE",
                                                2);
                                int position = getSeekPosition();
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO",
                                                position);
                                audioCacheService.setPosition(item.uri, position);
                                // A cached file normally shows PLAYING; STREAMING is kept only
                                // when the player is already streaming this same file.
                                setStatusText(audioService != null &&
                                              isCurrentFile(audioService.getCurrentItem().uri) &&
                                              audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
                                startAudioService(intent);
                            } else if (type == PlayerType.STREAM) {
                                Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioService.class);
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX",
                                                trackIndex);
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE",
                                                2);
                                int position = getSeekPosition();
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO",
                                                position);
                                audioCacheService.setPosition(item.uri, position);
                                // Streaming normally shows STREAMING, unless the player is already
                                // on this file and playing its cached copy.
                                setStatusText(audioService != null &&
                                              isCurrentFile(audioService.getCurrentItem().uri) &&
                                              audioService.isPlayingCachedFile() ? CacheState.PLAYING : CacheState.STREAMING);
                                startAudioService(intent);
                            } else {
                                // Download the file instead of streaming it.
                                if (canDownload(item.uri)) {
                                    String from = item.uri;
                                    if (from != null && from.length() > 0) {
                                        if (StorageUtils.isExternalStorageAvailable()) {
                                            // The position is stored before the download starts so
                                            // the autoplay that follows resumes where the bar was.
                                            audioCacheService.setPosition(item.uri, getSeekPosition());
                                            if (!audioCacheService.download(from, true)) {
                                                Toast.makeText(
                                                        Podcast_1626919706_b30ce800f8_Episode.this,
                                                        R.string.error_unable_to_start_download,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(
                                                    Podcast_1626919706_b30ce800f8_Episode.this,
                                                    R.string.error_external_storage_not_available,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        } else {
                            Toast.makeText(
                                Podcast_1626919706_b30ce800f8_Episode.this,
                                R.string.error_unable_to_access_cache,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the cache state for the key unless it is NONE or the cache is unbound, in which case
     * the fallback is used; for example, DOWNLOADED with fallback PLAYING shows DOWNLOADED.
     */
    private CacheState resolveCacheState(String key, CacheState ifNone) {
        CacheState status = null;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(key);
        } else {
            status = CacheState.NONE;
        }
        return status != CacheState.NONE ? status : ifNone;
    }

    /**
     * Fills the page for one item and makes it the shown track; an index with no item changes
     * nothing, not even trackIndex.
     */
    private void loadTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                this.trackIndex = trackIndex;
                String title = item.title;
                String description = item.description;
                String date = item.date;

                if (date != null && date.length() > 0) {
                    // Parse the publication date and show it relative to now.
                    Date d = DateParser.parse(date);
                    Date now = new Date();
                    if (d != null) {
                        // The date is shown relative to now at minute resolution; if parsing
                        // fails, the raw date string is displayed instead.
                        date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(),
                                    DateUtils.MINUTE_IN_MILLIS,
                                    DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                }
                TextView titleTextView = (TextView)findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(title);
                }
                TextView trackTextView = (TextView)findViewById(R.id.track_text);
                String trackTitle = "";
                if (this.trackIndex != -1 && playlist != null) {
                    // Display is 1-based: index 0 in a 12-item playlist reads as 1 of 12.
                    trackTitle = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (trackTextView != null) {
                        trackTextView.setText(trackTitle);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }
                TextView dateTextView = (TextView)findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(date);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                }
                TextView descriptionText = (TextView)findViewById(R.id.description_text);
                if (descriptionText != null) {
                    if (description != null) {
                        descriptionText.setText(description);
                    } else {
                        descriptionText.setText(getString(R.string.no_description));
                    }
                }
                String artist = "";
                TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView)findViewById(R.id.artist_text);
                int artistLength =  artist.length();
                if (artistLength > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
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
                updateStatus(item.uri);
                // The download bar stays only while the file is downloading, so switching tracks
                // mid-download doesn't carry a stale bar over.
                if (getCacheState(item.uri) != CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                restoreProgress(item.uri);
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        // Duration is in seconds while player positions are milliseconds, so a
                        // 90-second item gives the bar a max of 90000.
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                updateGoToCurrentTrackItem();
                updateMenuItems();
                // Play/pause and status follow the player only after the fields above are set,
                // because the sync compares against trackIndex.
                syncPlaybackState();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast (" + AppUtils.getActivityName(this, defaultTrackIndex) + ")",
                        "Show Track", title);
            }
        }
    }

    /**
     * STOPPED and READY show an empty status; every other state shows its own label.
     */
    private void setStatusText(CacheState status) {
        if (statusTextView == null) {
            statusTextView = (TextView)findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            if (status == CacheState.STOPPED || status == CacheState.READY) {
                statusTextView.setText("");
            } else {
                statusTextView.setText(status.getLabel(this));
            }
        }
    }

    private void setStatusMessage(String message) {
        if (statusTextView == null) {
            statusTextView = (TextView)findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            statusTextView.setText(message);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Does what the STATE_CHANGED handler does, but reads the state from the bound player, so a
     * freshly loaded track shows the right controls without waiting for a broadcast.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            boolean sameTrack = isCurrentTrackActive();
            updatePlayPauseButtons(audioService.isPlaying() && sameTrack);
            if (!sameTrack) {
                stopBlink();
                return;
            }
            PlaybackState playbackState = audioService.getState();
            if (playbackState == PlaybackState.Playing) {
                updateSeekBar();
                stopBlink();
                setStatusText(resolveCacheState(getCurrentFileKey(), CacheState.PLAYING));
            } else if (playbackState == PlaybackState.Paused) {
                startBlink();
                setStatusText(CacheState.PAUSED);
            } else if (playbackState == PlaybackState.Stopped) {
                resetSeekBar();
                stopBlink();
                setStatusText(resolveCacheState(getCurrentFileKey(), CacheState.STOPPED));
            } else if (playbackState == PlaybackState.Preparing) {
                stopBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote() && (audioCacheService == null ||
                                      !audioCacheService.isCached(item.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Exactly one of play and pause is visible, and the surrounding container gets the matching
     * listener so tapping anywhere in it toggles playback.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Always re-finds the seek bar and does nothing without a bound player; player values are used
     * when it is prepared on the shown track, cached positions otherwise.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            int duration = 0, progress = 0;
            boolean isCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                    && audioService.trackIndex == trackIndex;
            if (audioService.isPrepared() && isCurrentTrack) {
                duration = audioService.getDuration();
                seekBar.setMax(duration);
                progress = audioService.getCurrentPosition();

                String time = "0:00";
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    time = TimeFormatter.formatMillis(progress);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTime(time);

                duration = audioService.getDuration();
                time = "0:00";
                if (duration > 0) {
                    time = TimeFormatter.formatMillis(duration);
                }
                setTotalTime(time);
                if (audioService.isPlaying()) {
                    // The one-second updater is started only while playing; it keeps rescheduling
                    // itself from then on.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem currentInfo = null;
                if (playlist != null) {
                    currentInfo = playlist.getItem(trackIndex);
                }
                // When the player is elsewhere, the bar shows the last position stored in the
                // cache for this track, or 0 without one.
                if (audioCacheService != null && currentInfo != null) {
                    progress = audioCacheService.getPosition(currentInfo.uri);

                    String time = "0:00";
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        time = TimeFormatter.formatMillis(progress);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(time);
                } else {
                    seekBar.setProgress(0);
                }
            }
            // A new listener replaces the previous one each time this runs.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                    // Only user drags are handled, so programmatic setProgress calls from the
                    // updaters never turn into seeks.
                    if (fromTouch && audioService != null) {
                        // Seek the player only when it is playing this track; the position
                        // is stored in the cache either way.
                        boolean isCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.trackIndex == trackIndex;
                        if (isCurrentTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(getCurrentFileKey(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

            });

            // Play/pause is brought in line with whether the player is playing this exact track.
            updatePlayPauseButtons((audioService.isPlaying() &&
                     isCurrentTrack));
        }
    }

    /**
     * Empty or null names never count as the current file, even when no track is shown and the key
     * is also empty.
     */
    private boolean isCurrentFile(String file) {
        return file != null && file.length() > 0 && file.equals(getCurrentFileKey());
    }

    /**
     * Returns NONE when the cache is unbound, so loadTrack hides the download bar in that case.
     */
    private CacheState getCacheState(String file) {
        CacheState state = CacheState.NONE;
        if (audioCacheService != null) {
            state = audioCacheService.getStatus(file);
        }
        return state;
    }

    /**
     * A stored position of 0 or less resets the bar and time to the start.
     */
    private void restoreProgress(String file) {
        if (audioCacheService != null) {
            int position = audioCacheService.getPosition(file);
            if (position > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                }
            } else if (getSeekBar() != null) {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
        }
    }

    /**
     * Leaves the status untouched when the cache is unbound; the cache connection calls this again
     * once it binds.
     */
    private void updateStatus(String file) {
        if (audioCacheService != null) {
            CacheState state = null;
            state = audioCacheService.getStatus(file);
            setStatusText(state);
        }
    }

    /**
     * Shows the item when the player holds this playlist but its current index differs from the
     * shown track, and rebuilds the menu only when the visibility actually changes.
     */
    private void updateGoToCurrentTrackItem() {
        if (goToCurrentTrackItem != null) {
            boolean oldVisible = goToCurrentTrackItem.isVisible();
            boolean newVisible = false;
            if (audioService != null && trackIndex != -1 && isCurrentPlaylistActive()) {
                if (!isCurrentTrack()) {
                    newVisible = true;
                }
            }
            if (oldVisible != newVisible) {
                goToCurrentTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Compares each item's visibility with what it should be and rebuilds the menu at most once,
     * and only if something changed.
     */
    private void updateMenuItems() {
        boolean invalidate = false;
        if (audioCacheService != null && playlist != null) {
            String currentFile = getCurrentFileKey();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean downloadable = currentItem != null && currentItem.isRemote() &&
                                   !audioCacheService.isCached(currentFile);

            if (downloadItem != null) {
                boolean currentVisible = downloadItem.isVisible();
                boolean shouldBeVisible = downloadable && canDownload(currentFile);
                if (currentVisible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean currentVisible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = downloadable && isDownloading(currentFile);
                if (currentVisible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    invalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean currentVisible = deleteItem.isVisible();
                boolean shouldBeVisible = audioCacheService.isCached(getCurrentFileKey());
                if (currentVisible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    invalidate = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidate = true;
            }
        }
        if (invalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Compares against the playlist's own current index; it needs no bound player, unlike
     * isCurrentTrackActive.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    // Updates the seek bar and current time from the player once a second while
    // this track is playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // A paused player gets one more update but no new schedule, so the loop ends on its
            // own when playback stops.
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && audioService.trackIndex == trackIndex;
                if (isCurrentTrack) {
                    int position = audioService.getCurrentPosition();
                    String time = "0:00";
                    if (position > 0) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.formatMillis(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(time);
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * A toolbar color of -1 leaves the control and header backgrounds as they are; the text color
     * always goes to applyThemeColor.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(this.toolbarColor);
            }
            LinearLayout ll2 = (LinearLayout)findViewById(R.id.episode_header);
            if (ll2 != null) {
                ll2.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    /**
     * -1 means resolve the color from the toolbar theme attribute, keeping the previous value if
     * that attribute doesn't resolve; any other value is used as is. The color then tints the play
     * and pause icons and colors four text views.
     */
    private void applyThemeColor(int themeColorParam) {
        if (themeColorParam == -1) {
            int themeColorAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeColorAttr != 0) {
                this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeColorAttr));
            }
        } else {
            this.themeColor = themeColorParam;
        }
        ImageView img = (ImageView)findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView)findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView)findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView)findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView)findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
    }

    /**
     * Inflates the episode controls into the stub, wires play, pause and the container to click
     * handlers and the context menu, and sets volume keys to the music stream.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1626919706_b30ce800f8_activity_title);

        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps the stub's own id off the inflated layout, so lookups by the controls'
            // inner ids still work.
            controlsStub.setInflatedId(View.NO_ID);
            View view = controlsStub.inflate();
            if (view == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        // Grab pause button and attach a listener.
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Runs once per instance, because the field keeps its value once set.
        if (defaultTrackIndex == -1) {
            defaultTrackIndex =
                    AppUtils.getActivityIndex(this, "com.mivorio.dev805483.app912635.Podcast_1626919706_b30ce800f8");
        }
        // The index saved in onSaveInstanceState is restored here; the page itself is loaded later
        // in onStart.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            Intent currentIntent = getIntent();
            if (currentIntent != null) {
                int trackIndex = currentIntent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1626919706_b30ce800f8_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackIndex);
            }
        }
        LinearLayout adPanel = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adPanel);

        // Hard-wire volume to use music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 makes applyThemeColor resolve the color from the theme until a toolbar swatch
        // arrives.
        applyThemeColor(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save current track so we can restore it if necessary.
        outState.putInt("Track", trackIndex);
    }

    /**
     * Restores the playlist and shown track, reloads the player preference, binds both services,
     * registers receivers and refreshes the seek bar, in that order.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            // Make sure the current playlist is restored.
            playlist = Podcast_1626919706_b30ce800f8_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A remembered index wins over the intent's TRACK_INDEX, so returning to the page
            // keeps the episode the user had open.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent currentIntent = getIntent();
                if (currentIntent != null) {
                    int trackIndex = currentIntent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    }
                }
            }
        }

        // Reload the preferred player type.
        playerType = PodcastPreferences.getPlayerType(this);

        // The player is bound with auto-create but not started, so merely viewing the page doesn't
        // leave a started service behind.
        if (!serviceBound && !audioServiceStarting) {
            // Bind to the audio service even if nothing is playing.
            audioServiceStarting = true;
            Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START",
                                       null,
                                       getApplicationContext(),
                                       AudioService.class);
            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started and bound as important; when already bound, its files are
        // reloaded to pick up changes made elsewhere.
        if (!cacheBound && !cacheStarting) {
            cacheStarting = true;
            Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.START",
                                       null,
                                       getApplicationContext(),
                                       AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection,
                        Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast_1626919706_b30ce800f8_cache.dat");
        }
        // Registered through LocalBroadcastManager, so only broadcasts from this app's own process
        // arrive; onStop nulls each receiver, which lets the next onStart register it again.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev805483.app912635.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction(
                    "com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction(
                    "com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction(
                    "com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioCacheServiceReceiver, filter);
            }
        }
        updateSeekBar();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist currentPlaylist = Podcast_1626919706_b30ce800f8_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                loadTrack(trackIndex);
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
    }

    @Override
    public void onStop() {
        super.onStop();

        // The cache is saved before unbinding while audioCacheService is still set.
        AudioCacheService.saveCache(this, audioCacheService);

        // Flags are reset along with the unbind so the next onStart binds both services again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            audioServiceStarting = false;
            audioService = null;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheStarting = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Cached views are dropped here and found again lazily by their getters and setters.
        statusTextView = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        // The blink timer can outlive onStop, so it is stopped here before the activity goes away.
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the ad into the same panel onCreate used once the base class signals the delayed
        // load.
        LinearLayout adPanel = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adPanel);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the activities that count as a parent of this screen, taken from a resource
        // array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1626919706_b30ce800f8_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // Finishes explicitly before the default back handling.
        finish();
        super.onBackPressed();
    }

}
