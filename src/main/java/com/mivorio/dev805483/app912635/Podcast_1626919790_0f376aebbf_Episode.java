/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, download,
 * delete or share it. In onStart it takes the playlist from the playlist manager, picks the track
 * index from saved state or the launching intent, binds the audio playback service and the audio
 * cache service, and registers three local broadcast receivers. The two service connections
 * reconcile this screen's playlist with the service's and refresh the seek bar, status text and
 * menus. User actions become PLAY, PAUSE and STOP intents for the audio service or calls on the
 * cache service. Broadcasts from both services drive later UI updates. onStop saves the cache,
 * unbinds both services, unregisters the receivers and clears the cached views, so every method
 * null-checks audioService, audioCacheService and playlist.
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

import java.util.Date;

/**
 * Activity for a single episode page. Most views are looked up lazily and cached in fields. The
 * two service references are non-null only between a connection callback and onStop, so each use
 * of them is guarded.
 */
public class Podcast_1626919790_0f376aebbf_Episode extends MivorioActivity {

    /**
     * Time labels are found on first use. currentTimeText must already be found before
     * startTimeBlink or a blink tick has any effect.
     */
    private TextView currentTimeText;
    private TextView totalTimeText;

    private SeekBar seekBar;
    private ProgressBar downloadProgress;

    /**
     * Ticks toggle the current-time label's visibility. It is started for Playing, Stopped and
     * Preparing states and for tracks the service is not playing, stopped on Paused, and stopped
     * for good in onDestroy.
     */
    private BlinkTimer blinkTimer;

    /**
     * The visibility the next blink tick applies; it flips after every tick.
     */
    private boolean blinkVisible;

    private TextView statusText;

    /**
     * Playlist shown by this screen. It can come from the playlist manager or be replaced by the
     * service's own instance when both describe the same playlist, so index changes made by the
     * service are seen here.
     */
    private Playlist playlist;

    private LocalBroadcastManager localBroadcastManager;

    private FileDownloaderReceiver fileDownloadReceiver;
    private AudioServiceReceiver audioReceiver;
    private AudioService audioService;

    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioCacheService audioCacheService;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * audioServiceConnected is true only after onServiceConnected obtained a live service.
     * audioBindPending stops onStart from binding a second time while a bind is in flight. onStop
     * resets both.
     */
    private boolean audioServiceConnected;

    /**
     * Same pairing for the cache service: cacheBound is set in the connection callback,
     * cacheBindPending when bindService is issued, and both are cleared in onStop.
     */
    private boolean cacheBound;
    private boolean cacheBindPending;
    private boolean audioBindPending;
    /**
     * Self-rescheduling seek bar updater, created in the constructor and posted on the seek bar.
     */
    private Runnable progressUpdater;

    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * -1 means the category has not been resolved yet; onCreate fills it in, and it is used in the
     * analytics event label in loadTrack.
     */
    int categoryId = -1;


    /**
     * Index of the shown item in playlist, or -1 when no track is loaded yet. It is saved under
     * "Track" in the instance state bundle.
     */
    private int trackIndex = -1;

    private boolean shareEnabled = true;

    /**
     * Static, so it is shared by every instance of this screen. When false, the download entries
     * are left out of the context menu and the download, cancel and delete options are hidden.
     */
    private static boolean downloadsEnabled = true;

    /**
     * How a remote, uncached item is played. It is re-read from PodcastPreferences in each
     * onStart; only the STREAM value streams directly, any other value starts a download with
     * autoplay.
     */
    private PlayerType playMode = PlayerType.STREAM;

    private int toolbarColor;
    private final Handler handler = new Handler();

    /**
     * Tint for the player icons and text. applyTintColor overwrites it with either a theme color
     * or a swatch text color.
     */
    private int tintColor = -536870913;
    /**
     * Static and shared; isParentReachable asks it whether the parent screen can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Play tap: starts playback in the preferred play mode, then records a "Play" analytics event.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            startPlayback(playMode);

            getActivityTitleForAnalytics();
            AnalyticsTracker.trackEvent("Podcast Episode", "Play", "Podcast_1626919790_0f376aebbf");
        }
    }

    /**
     * Pause tap: delegates to pausePlayback, which does nothing unless the service is on this
     * track.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Single listener instances that updatePlayControls swaps on the buttons container, so a tap
     * on the container does whatever the visible button would do.
     */
    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();

    /**
     * Builds the two runnables. Neither touches the service or views until the fields they read
     * have been filled.
     */
    public Podcast_1626919790_0f376aebbf_Episode() {
        super();
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                // The label is found lazily; before setCurrentTimeText or a similar lookup runs,
                // ticks do nothing and blinkVisible does not flip.
                if (currentTimeText != null) {
                    currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

        // Runs while the service is playing or paused. It moves the seek bar only when the service
        // is playing this playlist at this track index, and reschedules itself after 1000 ms only
        // while playing, so pausing ends the chain.
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                    boolean playlistIsPlaying = playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
                    boolean thisTrackIsPlaying = playlistIsPlaying && audioService.playingIndex == trackIndex;
                    if (thisTrackIsPlaying) {
                        int position = audioService.getPosition();
                        // A position of 65000 ms moves the bar to 65000 and the label to the
                        // formatted minutes and seconds. Zero or a negative position shows "0:00".
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.formatMillis(position));
                        }
                        else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        };
    }

    /**
     * Returns null when the layout has no seek bar. onStop clears the field, so the view is looked
     * up again after a restart.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Uses the cache's state for the file unless it is NONE or the cache service is unbound. Then
     * defaultState is used. Example: for a file the cache marks DOWNLOADED this returns
     * DOWNLOADED, but with no cache service and default PLAYING it returns PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(String file, CacheItem.CacheState defaultState) {
        CacheItem.CacheState cacheState = audioCacheService != null ? audioCacheService.getStatus(file)
                                            : CacheItem.CacheState.NONE;
        if (cacheState == CacheItem.CacheState.NONE)
            cacheState = defaultState;
        return cacheState;
    }

    /**
     * With tint -1 the color is read from the theme named by the toolbar_theme attribute. If that
     * attribute resolves to 0, tintColor keeps its previous value. Any other tint is stored
     * directly. The resulting color is then applied to the play and pause icons with SRC_IN and to
     * all the player text labels.
     */
    private void applyTintColor(int tint) {
        if (tint == -1) {
            int tintTheme = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
            if (tintTheme != 0) {
                int themeColor = ThemeUtils.readColor(ThemeUtils.resolveTheme(this, tintTheme));
                tint = themeColor;
                tintColor = themeColor;
            }
        }
        else
            tintColor = tint;
        // These locals shadow the cached fields, so this method looks each view up fresh and does
        // not fill the caches.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setTextColor(tintColor);
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setTextColor(tintColor);
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setTextColor(tintColor);
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null)
            trackText.setTextColor(tintColor);
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null)
            dateText.setTextColor(tintColor);
    }

    /**
     * Callbacks for the audio playback service binding.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The binder is expected to be a ServiceBinder holding a reference to the service. If
            // that reference is empty, the method returns before audioServiceConnected is set.
            ServiceBinder typedBinder = (ServiceBinder) binder;
            audioService = (AudioService) typedBinder.serviceRef.get();
            if (audioService == null)
                return;

            audioServiceConnected = true;

            // Now that audioService is set, the seek bar can show live position and duration when
            // this track is playing.
            refreshSeekBar();

            // With a playlist already loaded there are three cases. If the service has none, ours
            // is handed over. If the service has a different one that is not Preparing, Playing or
            // Paused, ours replaces it. If it has the same one, we adopt the service's instance.
            if (playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else {
                    if (!playlist.isSamePlaylist(currentPlaylist)) {
                        // A different playlist that is busy in the service is left alone, so
                        // opening this page does not interrupt other playback.
                        if (currentPlaylist.state != AudioService.PlaybackState.Preparing
                                &&
                            currentPlaylist.state != AudioService.PlaybackState.Playing
                                &&
                            currentPlaylist.state != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                    else
                        playlist = currentPlaylist;
                }
                // Lets onPrepareOptionsMenu recompute the go-to-current-track entry now that the
                // service is known.
                supportInvalidateOptionsMenu();
                if (audioService != null) {
                    // When the service is paused on exactly this track and item, the time label
                    // stops blinking so the paused position stays visible.
                    if (playlist.getCurrentIndex() == trackIndex &&
                        audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        if (playlistItem != null) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (playlistItem.isSameAs(currentItem))
                                stopTimeBlink();
                        }
                    }
                }
            }
            else {
                // With no playlist of its own, this screen adopts the service's playlist only when
                // it is non-empty, has player type 2, and was recorded for this activity class by
                // full name or by a key the class name contains. It then shows the service's
                // current track.
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() > 0 &&
                        audioService.getPlayerType() == 2) {
                    String activityClass = getClass().getName();
                    if (activityClass.equals(currentPlaylist.className) || activityClass.contains(currentPlaylist.classNameKey)) {
                        playlist = currentPlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName comp) {
            // After a disconnect every guarded method treats playback as unavailable until the
            // next bind.
            audioServiceConnected = false;
            audioService = null;
        }

    };

    /**
     * Callbacks for the audio cache service binding.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            ServiceBinder typedBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) typedBinder.serviceRef.get();
            // Marked bound even when the service reference is empty, so onStop still unbinds.
            cacheBound = true;
            if (audioCacheService != null) {
                // The shared cache file is selected first and this podcast's own cache file is
                // merged after it. onStart repeats the same pair when the service is already
                // bound.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast_1626919790_0f376aebbf_cache.dat");
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        refreshCacheStatus(currentItem.uri);
                        // If the service is playing this track, refreshSeekBar drives the bar, so
                        // the stored progress is restored only for a track that is not playing.
                        boolean isCurrentTrack =
                                audioService != null &&
                                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        audioService.playingIndex == trackIndex;
                        boolean isPlaying = isCurrentTrack;
                        if (!isPlaying)
                            restoreProgress(currentItem.uri);
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName comp) {
            cacheBound = false;
            audioCacheService = null;
        }

    };

    /**
     * startService delivers the intent's action to the service on every call. Binding happens only
     * when not yet connected. When already connected, onServiceConnected will not fire again, so
     * the seek bar is refreshed directly.
     */
    private void startAndBindAudioService(Intent startIntent) {
        startService(startIntent);
        if (!audioServiceConnected) {
            audioBindPending = true;
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        else {
            refreshSeekBar();
        }
    }

    /**
     * Skips ids already present so an item is never added twice.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int id, int text) {
        if (menu.findItem(id) == null)
            menu.add(Menu.NONE, id, Menu.NONE, text);
    }

    /**
     * STOPPED and READY clear the status line. Every other state shows its label.
     */
    private void setCacheStatusText(CacheItem.CacheState status) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            if (status != CacheItem.CacheState.STOPPED && status != CacheItem.CacheState.READY)
                statusText.setText(status.getLabel(this));
            else
                statusText.setText("");
        }
    }

    /**
     * The bar shows only while a download is unfinished. For example, 3 of 10 is visible and 10 of
     * 10 is hidden; max 0 with progress 0 also hides it.
     */
    private void setDownloadProgress(int progress, int max) {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null) {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Same state handling as syncWithService. The audio receiver calls it only when the broadcast
     * concerns this track.
     */
    private void onPlaybackStateChanged(AudioService.PlaybackState state) {
        // Play is offered in every state except Playing.
        boolean playEnabled = state != AudioService.PlaybackState.Playing;
        updatePlayControls(playEnabled);
        if (state == AudioService.PlaybackState.Playing) {
            refreshSeekBar();
            startTimeBlink();
            setCacheStatusText(resolveCacheState(getCurrentTrackUri(), CacheItem.CacheState.PLAYING));
        }
        else if (state == AudioService.PlaybackState.Paused) {
            stopTimeBlink();
            setCacheStatusText(CacheItem.CacheState.PAUSED);
        }
        else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            startTimeBlink();
            setCacheStatusText(resolveCacheState(getCurrentTrackUri(), CacheItem.CacheState.STOPPED));
        }
        else if (state == AudioService.PlaybackState.Preparing) {
            startTimeBlink();
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                // "Buffering" is shown only for a remote item that has no cached copy; a local or
                // cached file needs no buffering.
                if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.hasCachedFile(item.uri))) {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Progress is -1 only when the audio service is not on this track; then only the status is
     * stored. Any position the service reports, even 0, is stored with it.
     */
    private void updateCacheStatus(String url, CacheItem.CacheState state) {
        // Nothing is stored unless the URL, cache service and playlist are all present.
        if (url != null && audioCacheService != null && playlist != null) {
            int progress = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
            if (progress != -1)
                audioCacheService.setProgressAndStatus(url, progress, state);
            else
                audioCacheService.setStatus(url, state);
        }
    }

    /**
     * Does nothing without a playlist and a valid index. A bound service gets this playlist,
     * player type 2 and autoplay first. Then the item type decides. Local and stream items play at
     * once. A remote item needs the cache service: a cached file plays, an uncached file streams
     * in STREAM mode, and otherwise a download with autoplay starts. The live-item branch sends
     * nothing.
     */
    private void startPlayback(PlayerType playerType) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.isLocal() || item.isStream()) {
                    Intent startIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    startIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
                    startIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
                    // The seek bar holds milliseconds, because loadTrack sets its max to duration
                    // times 1000. A bar at 90000 therefore starts playback at 1:30. The same value
                    // is stored as the item's progress.
                    int seekTo = getSeekPosition();
                    startIntent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", seekTo);
                    if (audioCacheService != null)
                        audioCacheService.setProgress2(item.uri, seekTo);
                    setCacheStatusText(CacheItem.CacheState.PLAYING);
                    startAndBindAudioService(startIntent);
                }
                else if (item.isLive()) {

                }
                else if (item.isRemote()) {
                    if (audioCacheService != null) {
                        if (audioCacheService.hasCachedFile(item.uri)) {
                            Intent startIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            startIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
                            startIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekPosition();
                            startIntent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", seekTo);
                            audioCacheService.setProgress2(item.uri, seekTo);
                            // If the service is already streaming this same file the label says
                            // STREAMING, otherwise PLAYING.
                            boolean isStreamingThisFile =
                                    audioService != null &&
                                            isCurrentFile(audioService.getCurrentItem().uri) &&
                                            audioService.isStreaming();
                            setCacheStatusText(isStreamingThisFile ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            startAndBindAudioService(startIntent);
                        } else {
                            if (playerType == PlayerType.STREAM) {
                                Intent startIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                startIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
                                startIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekPosition();
                                startIntent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", seekTo);
                                audioCacheService.setProgress2(item.uri, seekTo);

                                // The reverse check: if the service is already playing this file
                                // from the cache the label says PLAYING, otherwise STREAMING.
                                boolean isPlayingFromCache =
                                        audioService != null &&
                                                isCurrentFile(audioService.getCurrentItem().uri) &&
                                                audioService.isCached();
                                setCacheStatusText(isPlayingFromCache ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                                startAndBindAudioService(startIntent);
                            } else {
                                // Returns quietly when the file is already queued, downloading,
                                // downloaded or playing.
                                if (!canDownload(item.uri))
                                    return;
                                String filename = item.uri;
                                if (filename == null || filename.length() <= 0)
                                    return;
                                // External storage must be available before a download can be
                                // queued; the user is told otherwise.
                                if (!NetworkState.isStorageAvailable()) {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG)
                                            .show();
                                    return;
                                }
                                // Stores the current seek position for the item before the
                                // download request is made.
                                audioCacheService.setProgress2(item.uri, getSeekPosition());
                                // Passes true where the plain download menu entries pass false. A
                                // false result from the cache service is reported with a toast.
                                boolean started = audioCacheService.download(filename, true);
                                if (!started)
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG)
                                            .show();
                            }
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
        }
    }

    /**
     * Shows either play or pause, never both, and points the container's click listener at the
     * matching action. Views are found lazily and any missing one is skipped.
     */
    private void updatePlayControls(boolean playEnabled) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            buttonsView.setOnClickListener(playEnabled ? playListener : pauseListener);
        if (playButton != null)
            playButton.setVisibility(playEnabled ? View.VISIBLE : View.GONE);
        if (pauseButton != null)
            pauseButton.setVisibility(playEnabled ? View.GONE : View.VISIBLE);
    }

    /**
     * Without a cache service nothing can be downloaded. Otherwise any state except QUEUED,
     * DOWNLOADING, DOWNLOADED or PLAYING allows it, including NONE and CANCELLED.
     */
    private boolean canDownload(String file) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheState status = audioCacheService.getStatus(file);
        return !(status == CacheItem.CacheState.QUEUED ||
                status == CacheItem.CacheState.DOWNLOADING ||
                status == CacheItem.CacheState.DOWNLOADED ||
                status == CacheItem.CacheState.PLAYING);
    }

    /**
     * Ignores an index with no item, keeping the previous track on screen. Otherwise it records
     * the index, fills the title, position, date and description views, refreshes cache status and
     * stored progress, sets the duration, updates the menus, syncs with the service and logs a
     * "Show Track" event.
     */
    private void loadTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                this.trackIndex = trackIndex;
                String title = audioItem.title;
                String description = audioItem.description;
                String date = "";
                // A parseable date becomes a relative span measured in minutes with abbreviated
                // month names. An unparseable date is shown as the raw string, and an empty date
                // hides the date view.
                if (audioItem.date != null && audioItem.date.length() > 0) {
                    Date parsedDate = DateParser.parse(audioItem.date);
                    long nowTime = new Date().getTime();
                    if (parsedDate != null) {
                        long thenTime = parsedDate.getTime();
                        date = DateUtils.getRelativeTimeSpanString(thenTime, nowTime,
                                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH
                        ).toString();
                    }
                    else
                        date = audioItem.date;
                }
                String artist = "";
                TextView textView = (TextView) findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText(title);
                if (this.trackIndex != -1 && playlist != null) {
                    // Index is zero-based but shown one-based, so index 2 in a playlist of 10
                    // reads as the third of 10.
                    String trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    textView = (TextView) findViewById(R.id.track_text);
                    if (textView != null) {
                        textView.setText(trackText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    textView = (TextView) findViewById(R.id.track_text);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                textView = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (textView != null) {
                        textView.setText(date);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                textView = (TextView) findViewById(R.id.description_text);
                if (textView != null) {
                    // A missing description is replaced with the no_description string instead of
                    // leaving the previous track's text.
                    if (description == null)
                        description = getString(R.string.no_description);
                    textView.setText(description);
                }
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                // A running download keeps its progress bar visible. In every other state a bar
                // left from another track is hidden. The stored position is then restored.
                refreshCacheStatus(audioItem.uri);
                if (getCacheState(audioItem.uri) != CacheItem.CacheState.DOWNLOADING)
                    hideDownloadProgress();
                restoreProgress(audioItem.uri);

                // Duration is in seconds, the seek bar in milliseconds, so 1800 s gives a max of
                // 1800000. A zero duration leaves the previous max and total time in place.
                if (audioItem.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));
                    if (getSeekBar() != null)
                        seekBar.setMax(audioItem.duration * 1000);
                }

                updateGotoTrackItem();
                updateMenuItems();

                // sync with AudioService if necessary
                syncWithService();

                getActivityTitleForAnalytics();
                // The event category includes the resolved category name.
                AnalyticsTracker.trackEvent("Podcast (" + AppUtils.getCategoryName(this, categoryId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * True when the service holds this same playlist, whether or not it is actually playing.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isDownloading(String url) {
        if (audioCacheService == null)
            return false;
        return audioCacheService.getStatus(url) == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * True when the playlist's own current index is the shown track; the service is not consulted.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * True for QUEUED or DOWNLOADING. This differs from isDownloading, which accepts only
     * DOWNLOADING.
     */
    private boolean isQueuedOrDownloading(String url) {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheState status = audioCacheService.getStatus(url);
        return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * True when the service holds this playlist at this index. It does not check whether the
     * service is playing or paused.
     */
    private boolean isPlayingCurrentTrack() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.playingIndex == trackIndex;
    }

    /**
     * Null or empty input is never treated as the current file.
     */
    private boolean isCurrentFile(String file) {
        if (file == null || file.length() <= 0)
            return false;
        String currentTrackUri = getCurrentTrackUri();
        return file.equals(currentTrackUri);
    }

    private CacheItem.CacheState getCacheState(String file) {
        return audioCacheService != null ? audioCacheService.getStatus(file) : CacheItem.CacheState.NONE;
    }

    /**
     * Acts only when the service is on this track. The cache is marked PAUSED before the PAUSE
     * intent goes out, so the status is recorded even before the service broadcasts its new state.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean thisTrackIsPlaying = playlistIsPlaying && audioService.playingIndex == trackIndex;
            if (thisTrackIsPlaying) {
                if (audioCacheService != null)
                    audioCacheService.setStatus(getCurrentTrackUri(), CacheItem.CacheState.PAUSED);
                Intent pauseIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(pauseIntent);
            }
        }
    }

    /**
     * Milliseconds from the seek bar, or 0 when the layout has no seek bar.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    private void setStatusMessage(String text) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(text);
    }

    /**
     * Falls back to an empty string when there is no playlist or no item at trackIndex, so callers
     * can compare without a null check.
     */
    private String getCurrentTrackUri() {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null)
                return audioItem.uri;
        }
        return "";
    }

    private void refreshCacheStatus(String url) {
        if (audioCacheService != null)
            setCacheStatusText(audioCacheService.getStatus(url));
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Leaves the bar untouched when the cache service is unbound. A stored value of 0 or less
     * shows "0:00".
     */
    private void restoreProgress(String url) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(url);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.formatMillis(progress));
            } else if (getSeekBar() != null) {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
        }
    }

    /**
     * The entry is visible only when a track is shown, our playlist is the service's, and the
     * playlist's current track is a different one. The menu is invalidated only on a change.
     */
    private void updateGotoTrackItem() {
        if (gotoCurrentTrackItem != null) {
            boolean currentVisible = gotoCurrentTrackItem.isVisible();
            boolean newVisible =
                    audioService != null && trackIndex != -1 &&
                            isPlaylistPlaying() && !isCurrentTrack();
            if (currentVisible != newVisible) {
                gotoCurrentTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(timeText);
    }

    /**
     * Visibility rules for download, cancel and delete. The menu is invalidated once, and only
     * when something changed. Invalidation makes the framework call onPrepareOptionsMenu, which
     * recomputes the same items with its own rules.
     */
    private void updateMenuItems() {
        boolean invalidated = false;
        if (audioCacheService != null && playlist != null) {
            String currentUrl = getCurrentTrackUri();
            AudioItem item = playlist.getItem(trackIndex);
            // Downloading only makes sense for a remote item with no cached copy.
            boolean canShowMenuDownload = item != null && item.isRemote() && !audioCacheService.hasCachedFile(currentUrl);
            if (downloadItem != null) {
                boolean currentVisible = downloadItem.isVisible();
                boolean newVisible = canShowMenuDownload && canDownload(currentUrl);
                if (currentVisible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    invalidated = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean currentVisible = cancelDownloadItem.isVisible();
                boolean newVisible = canShowMenuDownload && isDownloading(currentUrl);
                if (currentVisible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    invalidated = true;
                }
            }
            if (deleteItem != null) {
                boolean currentVisible = deleteItem.isVisible();
                // Delete is offered only for a remote item whose file is cached.
                boolean newVisible = item != null && item.isRemote() && audioCacheService.hasCachedFile(getCurrentTrackUri());
                if (currentVisible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    invalidated = true;
                }
            }
        }
        else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidated = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidated = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidated = true;
            }
        }

        if (invalidated)
            supportInvalidateOptionsMenu();
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(timeText);
    }

    /**
     * Brings the controls in line with the service after a track is loaded. If the service is not
     * on this track, play is offered and the time blinks. Otherwise the service's state is
     * mirrored as in onPlaybackStateChanged.
     */
    private void syncWithService() {
        if (audioService != null) {
            boolean sameTrack = isPlayingCurrentTrack();
            // Pause is shown only when the service is both playing and on this track; a paused
            // track still shows play.
            boolean serviceRunning = audioService.isPlaying() && sameTrack;
            updatePlayControls(!serviceRunning);
            if (!sameTrack) {
                startTimeBlink();
                return;
            }
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing) {
                refreshSeekBar();
                startTimeBlink();
                setCacheStatusText(resolveCacheState(getCurrentTrackUri(), CacheItem.CacheState.PLAYING));
            }
            else if (state == AudioService.PlaybackState.Paused) {
                stopTimeBlink();
                setCacheStatusText(CacheItem.CacheState.PAUSED);
            }
            else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                startTimeBlink();
                setCacheStatusText(resolveCacheState(getCurrentTrackUri(), CacheItem.CacheState.STOPPED));
            }
            else if (state == AudioService.PlaybackState.Preparing) {
                startTimeBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.hasCachedFile(item.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Unlike getSeekBar this can be called after onStop cleared the field; it finds the bar again
     * if needed.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Always looks the bar up again, replacing the cached field. If the service is ready and on
     * this track, the bar takes the service's duration and position and starts the updater.
     * Otherwise it shows the position stored in the cache, or 0.
     */
    private void refreshSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null)
            return;

        boolean playlistIsPlaying = playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
        boolean thisTrackIsPlaying = playlistIsPlaying && audioService.playingIndex == trackIndex;

        if (audioService.isReady() && thisTrackIsPlaying) {
            seekBar.setMax(audioService.getDuration());

            int position = audioService.getPosition();
            if (position > 0) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.formatMillis(position));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            int duration = audioService.getDuration();
            setTotalTimeText(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");
            if (audioService.isPlaying()) {
                // Starts the one-second progressUpdater chain, which keeps rescheduling itself
                // while the service plays.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
            if (audioCacheService != null && item != null) {
                int progress = audioCacheService.getProgress(item.uri);
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.formatMillis(progress));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }
            else
                seekBar.setProgress(0);
        }

        // Replaced on each refresh. Only user drags act: they seek the service if this track is
        // playing and always store the position, so a later play of an idle track starts where the
        // user dragged.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    boolean playlistIsPlaying = playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
                    boolean thisTrackIsPlaying = playlistIsPlaying && audioService.playingIndex == trackIndex;
                    if (thisTrackIsPlaying)
                        audioService.seekTo(progress);
                    setCurrentTimeText(TimeFormatter.formatMillis(progress));

                    if (audioCacheService != null)
                        audioCacheService.setProgress2(getCurrentTrackUri(), progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The pause button shows only while the service is playing this track.
        boolean visible = audioService.isPlaying() && thisTrackIsPlaying;
        updatePlayControls(!visible);
    }

    private void stopTimeBlink() {
        if (blinkTimer != null)
            blinkTimer.stop();
    }

    /**
     * Requires the time label to be found already. The label is forced visible at start so it is
     * never left hidden.
     */
    private void startTimeBlink() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The returned title is used by callers only as a side call before analytics events.
        return getString(R.string.Podcast_1626919790_0f376aebbf_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names of possible parent screens come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker, with the "material" argument, whether the parent can be
        // reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        // finish runs before the default back handling.
        finish();

        super.onBackPressed();
    }

    /**
     * Handles ids 11 to 19 as added in onCreateContextMenu; any other id goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        // context menu entries are added with these ids in onCreateContextMenu
        switch (item.getItemId()) {
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A fresh request code keeps this autoplay PendingIntent distinct from
                        // earlier ones, because the platform can reuse a PendingIntent with the
                        // same request code and an equal intent.
                        int requestCode = IdGenerator.nextId();
                        PendingIntent autoPlayIntent = Podcast_1626919790_0f376aebbf.getPlayIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (audioCacheService != null) {
                            // With the cache service bound the download is requested directly.
                            // Otherwise a DOWNLOAD intent with the same URI, autoplay flag and
                            // PendingIntent starts the service.
                            audioCacheService.downloadWithOptions(getCurrentTrackUri(), false, true, autoPlayIntent);
                        }
                        else {
                            intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentTrackUri());
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intent);
                        }

                        getActivityTitleForAnalytics();
                        AnalyticsTracker.trackEvent("Podcast Episode", "Play", "Podcast_1626919790_0f376aebbf");
                    }
                }

                return true;
            }

            case 12:
                if (audioCacheService != null) {
                    // Plain download without autoplay; the intent fallback carries AUTOPLAY false.
                    audioCacheService.download(getCurrentTrackUri(), false);
                }
                else {
                    intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentTrackUri());
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                    startService(intent);
                }

                return true;

            case 13:
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentTrackUri());

                return true;

            case 14:
                // Forces streaming regardless of the saved play mode.
                startPlayback(PlayerType.STREAM);

                getActivityTitleForAnalytics();
                AnalyticsTracker.trackEvent("Podcast Episode", "Play", "Podcast_1626919790_0f376aebbf");

                return true;

            case 15:
                // Uses the saved play mode, as the play button does.
                startPlayback(playMode);

                getActivityTitleForAnalytics();
                AnalyticsTracker.trackEvent("Podcast Episode", "Play", "Podcast_1626919790_0f376aebbf");

                return true;

            case 16:
                // Pauses only the track this page shows.
                if (isPlayingCurrentTrack())
                    pausePlayback();
                return true;

            case 17:
                // Stops the service when it holds this playlist, even if it is on another track.
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.mivorio.dev805483.app912635.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case 18:
                if (isPlaylistPlaying())  {
                    // Rewinds whatever the service is playing from this playlist and stores 0 for
                    // the playlist's current item. The seek bar is reset only when that item is
                    // also the shown track.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                            audioCacheService.setProgress2(audioItem.uri, 0);
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;

            case 19:
                if (audioCacheService != null) {
                    // Same direct call or DELETE intent fallback as the delete option.
                    audioCacheService.deleteFile(getCurrentTrackUri());
                }
                else {
                    intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentTrackUri());
                    startService(intent);
                }

                return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the player controls, wires the tap listeners, and registers play, pause and the
     * container for long-press context menus. It resolves the category and picks up a saved or
     * intent track index when a playlist is already held. Finally it loads the ad, routes volume
     * keys to the music stream and applies the theme tint.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1626919790_0f376aebbf_activity_title);

        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.episode_controls);
            // NO_ID lets the inflated root keep the id declared in its own layout.
            controls.setInflatedId(View.NO_ID);
            if (controls.inflate() == null)
                controls.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        if (categoryId == -1)
            categoryId = AppUtils.getCategoryId(this, "com.mivorio.dev805483.app912635.Podcast_1626919790_0f376aebbf");

        if (savedInstanceState != null) {
            // The saved index under "Track" is kept even if no playlist is held yet; onStart later
            // loads it.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null)
                if (trackIndex != -1)
                    loadTrack(trackIndex);
        }
        if (playlist != null && trackIndex == -1) {
            Intent data = getIntent();
            if (data != null) {
                int trackIndex = data.getIntExtra("TRACK_INDEX", -1);
                // The intent's index is read and the playlist is taken from the playlist manager
                // before the track is loaded.
                playlist = Podcast_1626919790_0f376aebbf_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackIndex);
            }
        }

        AdManager.loadAdInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyTintColor read the tint from the toolbar theme.
        applyTintColor(-1);
    }

    /**
     * Builds the long-press menu only when the cache service is bound and a playlist is held. A
     * remote, uncached item gets download, cancel, stream, pause and stop entries as its states
     * allow. Any other item gets play, pause and stop. Rewind and delete are added last when they
     * apply.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            boolean canShowMenuDownload = item != null && item.isRemote() && !audioCacheService.hasCachedFile(getCurrentTrackUri());
            if (canShowMenuDownload) {
                // Both download entries need downloads enabled and a cache state that allows a
                // download.
                if (downloadsEnabled && canDownload(getCurrentTrackUri())) {
                    addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentTrackUri()))
                    addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
                String file = getCurrentTrackUri();
                CacheItem.CacheState status = audioCacheService != null ? audioCacheService.getStatus(file) : CacheItem.CacheState.NONE;
                // Stream is hidden while the file is already streaming, downloading, downloaded,
                // playing or paused.
                boolean canShowStreamItem =
                        audioCacheService != null &&
                        !(status == CacheItem.CacheState.STREAMING ||
                                status == CacheItem.CacheState.DOWNLOADING ||
                                status == CacheItem.CacheState.DOWNLOADED ||
                                status == CacheItem.CacheState.PLAYING ||
                                status == CacheItem.CacheState.PAUSED);
                if (canShowStreamItem)
                    addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
                if (isPlayingCurrentTrack() && audioService.isPlaying())
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
            }
            else {
                // With no service, isPlayingCurrentTrack is false, so the play entry is always
                // added here.
                if (audioService == null) {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                        addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                }
                else {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                        addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                    if (isPlayingCurrentTrack() && audioService.isPlaying())
                        addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Rewind is offered only when the bar shows a position past 0.
            if (seekBar != null && seekBar.getProgress() > 0)
                addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
            // Delete appears whenever a cached copy exists.
            if (audioCacheService.hasCachedFile(getCurrentTrackUri()))
                addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Keeps references to the goto, download, cancel and delete items so updateMenuItems and
     * onPrepareOptionsMenu can toggle them. Share is pinned to the action bar with its icon or
     * removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAdInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops the blink ticks before the activity is torn down so they no longer touch its views.
     */
    @Override
    public void onDestroy() {
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * The intent is stored so later getIntent calls see it. The playlist manager's current
     * playlist replaces ours when it has one. A -1 index leaves the shown track unchanged.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {

            setIntent(intent);

            Playlist newPlaylist = Podcast_1626919790_0f376aebbf_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
                playlist = newPlaylist;

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1)
                loadTrack(trackIndex);
        }
    }

    /**
     * Options menu actions. Delete, download and cancel use the bound cache service, with intents
     * as the fallback for delete and download. Rewind and stop act on the service's playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        // Switch on the ID of the item, to get what the user selected.
        switch (item.getItemId()) {
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentTrackUri());
                }
                else {
                    intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentTrackUri());
                    startService(intent);
                }

                return true;

            case R.id.rewind:
                if (isPlaylistPlaying())  {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                            audioCacheService.setProgress2(audioItem.uri, 0);
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;

            case R.id.download:
                if (audioCacheService != null)
                    audioCacheService.download(getCurrentTrackUri(), false);
                else {
                    intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentTrackUri());
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                    startService(intent);
                }

                return true;

            case R.id.cancel_download:
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentTrackUri());

                return true;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            case R.id.goto_current_track: {
                int message;
                if (playlist != null) {
                    // Jumps to the playlist's current track. A -1 index or missing playlist
                    // produces a toast instead.
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        loadTrack(currentTrackIndex);

                        return true;
                    }
                    message = R.string.no_current_track;
                }
                else
                    message = R.string.error_no_playlist;
                Toast.makeText(this,
                        message,
                Toast.LENGTH_LONG).show();

                return true;
            }

            // Builds "title (details) uri" for the share text. With artist "A", no album and a
            // parseable date the details read "A, " followed by the formatted date. With only an
            // album it reads the album and the date. With only a date it reads just the date.
            // Unparseable dates are left out.
            case R.id.share: {
                String shareText = "";
                String name = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        name = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            name = name + " (";
                            if (hasArtist) {
                                name = name + artist;
                                if (hasAlbum)
                                    name = name + ", " + album;
                                if (hasDate) {
                                    Date dateObj = DateParser.parse(date);
                                    if (dateObj != null)
                                        name = name + ", " + DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            else {
                                if (hasAlbum) {
                                    name = name + album;
                                    if (hasDate) {
                                        Date dateObj = DateParser.parse(date);
                                        if (dateObj != null)
                                            name = name + ", " + DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            if (!hasArtist && !hasAlbum && hasDate) {
                                Date dateObj = DateParser.parse(date);
                                if (dateObj != null)
                                    name = name + DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                            name = name + ")";
                        }
                        name = name + " ";
                        shareText = name + audioItem.uri;
                    }
                    name = shareText;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The built text fills the listening_to format string and is sent as plain text.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, name));
                startActivity(intent);

                return true;
            }

            case R.id.stop:
                if (isPlaylistPlaying()) {
                    // STOP goes to the service only when it holds this playlist.
                    intent = new Intent("com.mivorio.dev805483.app912635.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Recomputes the menu on every preparation. The go-to entry shows when the service holds our
     * playlist and its current index is neither -1 nor the shown track. The download, cancel and
     * delete rules match updateMenuItems, except that cancel also appears for a queued file and
     * all three need downloads enabled.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(isPlayingPlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
            }
            else
                gotoCurrentTrackItem.setVisible(false);
        }
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String currentUrl = getCurrentTrackUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean canShowMenuDownload = item != null && item.isRemote() && !audioCacheService.hasCachedFile(currentUrl);
            if (downloadItem != null) {
                downloadItem.setVisible(canShowMenuDownload && canDownload(currentUrl));
            }
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(canShowMenuDownload && isQueuedOrDownloading(currentUrl));
            if (deleteItem != null)
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.hasCachedFile(getCurrentTrackUri()));
        }
        else {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The shown index is saved so onCreate and onStart can restore it after recreation.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Keeps a playlist already held, including one adopted from the service, instead of
        // fetching a new one.
        if (playlist == null)
            playlist = Podcast_1626919790_0f376aebbf_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            // A remembered index wins over the launching intent's TRACK_INDEX extra; -1 from both
            // leaves nothing loaded.
            int trackIndex = -1;
            if (this.trackIndex != -1) {
                trackIndex = this.trackIndex;
                loadTrack(trackIndex);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1)
                        loadTrack(trackIndex);
                }
            }
        }

        // Read on every start so a change made in PodcastPreferences applies when the user
        // returns.
        playMode = PodcastPreferences.getPlayerType(this);

        // The audio service is only bound here, not started; startAndBindAudioService starts it
        // when playback is requested.
        if (!audioServiceConnected && !audioBindPending) {
            audioBindPending = true;
            Intent startIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is started and then bound with BIND_IMPORTANT. When it is still bound,
        // the shared and podcast cache files are selected and merged again instead.
        if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;
            Intent startIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else {
            if (cacheBound && audioCacheService != null) {
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast_1626919790_0f376aebbf_cache.dat");
            }
        }
        // Each receiver is registered once per start; onStop unregisters it and nulls the field so
        // the next start registers it again.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (fileDownloadReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloadReceiver = new FileDownloaderReceiver();
            if (fileDownloadReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloadReceiver, filter);
            }
        }
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Shows stored or live progress with whatever services are already connected; the
        // connection callbacks refresh again later.
        refreshSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The cache is saved while the reference is still held, before the unbind below clears it.
        AudioCacheService.saveCache(this, audioCacheService);
        if (audioServiceConnected) {
            // Clearing both flags after unbinding lets the next onStart bind again.
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
            audioBindPending = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindPending = false;
            audioCacheService = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (fileDownloadReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloadReceiver);
            fileDownloadReceiver = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        // Views are dropped so they are looked up again after a restart.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
        // -1 means no swatch color; the backgrounds then keep their layout colors.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
            controls = (LinearLayout) findViewById(R.id.episode_header);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }

        // A bodyTextColor of -1 makes applyTintColor fall back to the theme tint.
        applyTintColor(bodyTextColor);
    }

    /**
     * Handles download events from the file downloader. Each one is acted on only when its
     * FROM_URI extra matches the shown track.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentTrackUri())) {
                        long progress = intent.getLongExtra("com.mivorio.dev805483.app912635.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev805483.app912635.extra.TOTAL_BYTES", 0);
                        // With a known total, the status shows "x of y" and the progress bar gets
                        // both values. With total 0 only the bytes so far are shown and the bar is
                        // left as it was.
                        if (total > 0) {
                            setStatusMessage(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                            setDownloadProgress(TimeFormatter.formatBytes(progress), TimeFormatter.formatBytes(total));
                        }
                        else
                            setStatusMessage(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentTrackUri())) {
                        setCacheStatusText(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentTrackUri())) {
                        String error = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                        // A non-empty error message is shown as is; otherwise the generic ERROR
                        // label is used.
                        if (error != null && error.length() > 0)
                            setStatusMessage(context.getString(R.string.error_message, error));
                        else
                            setCacheStatusText(CacheItem.CacheState.ERROR);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Handles playback broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev805483.app912635.extra.CURRENT_ITEM");
                // The state applies to this page only when the player type is 2 and the playlist's
                // current index and item match the shown track. Any other broadcast resets the
                // page to its idle look.
                if (playerType == 2 &&
                        playlist != null &&
                        currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        currentItem.isSameAs(playlist.getCurrentItem())) {
                    // valueOf requires the STATE extra to be the exact name of a PlaybackState
                    // constant.
                    onPlaybackStateChanged(AudioService.PlaybackState.valueOf(state));
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
                        updateGotoTrackItem();
                } else {
                    resetProgress();
                    updatePlayControls(true);
                    startTimeBlink();
                }
            }
            else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");
                // Only positions for the shown file move the bar, and they are stored as that
                // file's progress.
                if (isCurrentFile(file)) {
                    int seekTo = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekTo);
                        setCurrentTimeText(TimeFormatter.formatMillis(seekTo));
                    }
                    if (audioCacheService != null)
                        audioCacheService.setProgress2(file, seekTo);
                }
            }
            else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
                int trackIndex = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", -1);
                // When the service moves on, this page follows it to the new track; the same index
                // is not reloaded.
                if (trackIndex != Podcast_1626919790_0f376aebbf_Episode.this.trackIndex)
                    loadTrack(trackIndex);
            }
            else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                // Shown only while the service is bound.
                if (audioService != null)
                    setCacheStatusText(CacheItem.CacheState.ERROR);
            }
        }

    }

    /**
     * Handles cache events. Every action except LOADED is acted on only when the URL extra matches
     * the shown track.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFile = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
                // A LOADED broadcast matters only for the two cache files this screen selects and
                // merges.
                if (cacheFile != null && (cacheFile.equals("audio_cache.dat") || cacheFile.equals("Podcast_1626919790_0f376aebbf_cache.dat")))
                    updateMenuItems();
            }
            else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentTrackUri())) {
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                     "com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentTrackUri())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        // The status line shows DOWNLOADED. updateCacheStatus also stores the
                        // service position when this track is playing.
                        setCacheStatusText(CacheItem.CacheState.DOWNLOADED);
                        updateCacheStatus(url, CacheItem.CacheState.DOWNLOADED);
                    }
                }
            }
            else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentTrackUri())) {
                        setStatusMessage(context.getString(R.string.status_deleted));
                        // The "deleted" message stays for 4500 ms. It is then replaced by the
                        // playback state when the service is playing or paused, or by the cache's
                        // state otherwise.
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying())
                                            setCacheStatusText(CacheItem.CacheState.PLAYING);
                                        else if (audioService.isPaused())
                                            setCacheStatusText(CacheItem.CacheState.PAUSED);
                                        else if (audioCacheService != null)
                                            setCacheStatusText(audioCacheService.getStatus(getCurrentTrackUri()));
                                    } else if (audioCacheService != null)
                                        setCacheStatusText(audioCacheService.getStatus(getCurrentTrackUri()));
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast_1626919790_0f376aebbf_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
            else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentTrackUri())) {
                        setCacheStatusText(CacheItem.CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentTrackUri())) {
                        String error = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0)
                            setStatusMessage(context.getString(R.string.error_message, error));
                        else
                            setCacheStatusText(CacheItem.CacheState.ERROR);
                        updateMenuItems();
                    }
                }
            }
            else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");
                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentTrackUri())) {
                        String statusValue = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATUS");
                        if (statusValue != null) {
                            // The STATUS extra must be the exact name of a CacheState constant for
                            // valueOf to accept it.
                            CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusValue);
                            setCacheStatusText(status);
                            updateMenuItems();
                        }
                    }
                }
            }
        }

    }
}
