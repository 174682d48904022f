/*
 * Shows one episode of a podcast playlist with play, pause, seek and download controls, and keeps
 * the screen in step with a bound AudioService and AudioCacheService. onStart binds both services
 * and registers three local broadcast receivers; onStop saves the cache, unbinds and unregisters,
 * so the service fields can be null while the activity is stopped or still connecting. showTrack
 * sets trackIndex and redraws the episode; status text, seek bar, buttons and menu items are then
 * derived from the playlist, trackIndex and what the services report. Play requests go through
 * playTrack, and broadcasts for other files are dropped by comparing their URI with
 * getCurrentFileKey.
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
 * View references, menu items and both service references are found or bound lazily, so almost
 * every method null-checks them before use. A method may run before the layout, the options menu
 * or either service exists, and must leave the screen unchanged rather than fail in that case.
 */
public class Podcast_1626919781_743f34770d_Episode extends MivorioActivity {

    /**
     * Stays -1 until onCreate resolves it through AppUtils; showTrack passes it to
     * AppUtils.getAnalyticsName when sending the Show Track event.
     */
    int themeId = -1;

    // UI elements -------------------------------------------------------

    private View buttonsView;
    /**
     * These views are cached on first lookup by the helper that needs them. onStop sets statusView
     * and seekBar back to null, so after a restart the helpers look them up again instead of
     * writing to stale references.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView statusView;
    private ProgressBar downloadProgress;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Starting tint for the icons and labels. applyTint replaces it with the theme's toolbar color
     * or with the swatch color, and every tinted view uses this one shared value.
     */
    private int tintColor = 0xdfffffff;
    /**
     * Set from the toolbar swatch in onToolbarSwatchReady and painted on the controls and header
     * backgrounds.
     */
    private int toolbarColor;
    /**
     * Captured in onCreateOptionsMenu and null until the menu exists. updateGoToTrackItem,
     * updateDownloadMenu and onPrepareOptionsMenu skip any that are still null.
     */
    private MenuItem goToTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    // Data --------------------------------------------------------------

    private Playlist playlist;
    /**
     * Index of the episode on screen, -1 while none is shown. showTrack sets it only after the
     * playlist returns an item for the index. It is saved as Track, and comparing it with the
     * service's trackIndex is how the code decides whether this episode is the one playing.
     */
    private int trackIndex = -1;

    // Preferences -------------------------------------------------------

    private boolean shareEnabled = true;
    /**
     * Static, so one value is shared by every instance of this activity. When false,
     * onPrepareOptionsMenu hides download, cancel and delete, and the context menu omits both
     * download entries.
     */
    private static boolean downloadEnabled = true;
    /**
     * Starts as STREAM and is reloaded from PodcastPreferences on every onStart. playTrack uses it
     * to choose between streaming and downloading an uncached remote episode.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Other -------------------------------------------------------------

    private boolean blinkVisible;
    // Toggles the current time label on and off while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // blinkVisible starts false, so the first tick that finds the label hides it and the
            // next one shows it again. A tick that finds no view leaves the flag as it was.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Main-thread handler; the cache receiver posts to it to rebuild the status text 4500 ms after
     * showing the deleted notice.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Assigned in onCreate, before onStart registers the receivers through it and onStop
     * unregisters them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so all instances share one checker; isParentReachable asks it with the key material.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    // Context menu item ids
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    /**
     * Ids for items added to the context menu through addMenuItem in group 0.
     * onContextItemSelected switches on the same values, so a new entry needs an id here, a line
     * in onCreateContextMenu and a case there.
     */
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    /**
     * Finds the seek bar once and caches it in the field. Callers null-check the return value and
     * then use the field directly, since both refer to the same view.
     */
    private SeekBar seekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    // UI update methods -------------------------------------------------------------

    private CacheState resolveCacheState(String fileUrl, CacheState defaultState) {

        // The cache service's status for the file wins; the caller's default is used only when the
        // service is unbound or reports NONE. For example, a playing episode whose file the cache
        // marks DOWNLOADED shows DOWNLOADED, while one with no cache entry shows the PLAYING
        // default.
        CacheState stateFromCache = CacheState.NONE;
        if (cacheService != null) {
            stateFromCache = cacheService.getStatus(fileUrl);
        }

        if (stateFromCache != CacheState.NONE) {
            return stateFromCache;
        } else {
            return defaultState;
        }
    }

    /**
     * A color of -1 means no swatch color is available. The tint then comes from the theme's
     * toolbar_theme attribute if that resolves to a nonzero value, otherwise the current tintColor
     * is kept. The color goes to the play and pause icons as an SRC_IN filter, which replaces
     * their own color, and to the five labels as text color.
     */
    private void applyTint(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (theme != 0) {
                tintColor = ThemeUtils.extractColor(ThemeUtils.getThemeValue(this, theme));
            }
        } else {
            tintColor = color;
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(tintColor);
        }
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(tintColor);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(tintColor);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(tintColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(tintColor);
        }
    }

    /**
     * startService delivers the intent and keeps the service running apart from this binding. If
     * not yet bound, a bind is requested and the seek bar is drawn later from onServiceConnected;
     * when already bound it is refreshed right away.
     */
    private void startAudioIntent(Intent intent) {
        startService(intent);
        if (!audioBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Skips ids already present, so calling it twice for the same entry still leaves a single
     * item.
     */
    private static void addMenuItem(ContextMenu menu, int id, int textResId) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, textResId);
        }
    }

    /**
     * STOPPED and READY blank the status line; any other state shows its own label. The view is
     * looked up once and cached in statusView.
     */
    private void setStatusText(CacheState status) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            if (status == CacheState.STOPPED || status == CacheState.READY) {
                statusView.setText("");
            } else {
                statusView.setText(status.getLabel(this));
            }
        }
    }

    /**
     * progress and max must use the same unit; the downloader receiver passes kilobytes. The bar
     * hides once progress reaches max: 300 of 512 shows it, 512 of 512 hides it.
     */
    private void updateDownloadProgress(int progress, int max) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Applies a state that the service broadcast. Only Playing shows the pause button. Paused
     * starts the blinking time label, Stopped resets the bar to 0:00, and Preparing shows the
     * buffering text only for a remote file with no cached copy, because a cached file is read
     * locally.
     */
    private void applyPlaybackState(PlaybackState state) {
        boolean playing = state == PlaybackState.Playing;

        setPlayPauseVisible(playing);

        if (state == PlaybackState.Playing) {
            updateSeekBar();
            stopBlink();
            setStatusText(resolveCacheState(getCurrentFileKey(), CacheState.PLAYING));
        } else if (state == PlaybackState.Paused) {
            startBlink();
            setStatusText(CacheState.PAUSED);
        } else if (state == PlaybackState.Stopped) {
            resetSeekBar();
            stopBlink();
            setStatusText(resolveCacheState(getCurrentFileKey(), CacheState.STOPPED));
        } else if (state == PlaybackState.Preparing) {
            stopBlink();
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemoteFile()) {
                    if (cacheService == null || !cacheService.hasCachedFile(item.uri)) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Returns early without a file, cache service or playlist. When the service is playing this
     * episode, its current position is saved with the status so it can be restored later;
     * otherwise only the status changes and the stored progress is left as it was.
     */
    private void saveCacheStatus(String fileUrl, CacheState status) {
        if (fileUrl == null || cacheService == null || playlist == null) {
            return;
        }

        int pos = -1;
        if (audioService != null && isCurrentTrackPlaying()) {
            pos = audioService.getPosition();
        }

        if (pos != -1) {
            cacheService.setProgressAndStatus(fileUrl, pos, status);
        } else {
            cacheService.setStatus(fileUrl, status);
        }
    }

    /**
     * The branches run in order: local or resource files and live streams always play; non-remote
     * items stop here; remote items need the cache service; cached copies play directly; uncached
     * ones then stream or download depending on the player type. Each play request writes the seek
     * position to the cache first, and the same position travels as SEEK_TO.
     */
    private void playTrack(PlayerType playerType) {
        // Without a playlist, or with a trackIndex the playlist rejects, nothing is sent and
        // nothing is stored.
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(trackIndex)) {
            return;
        }

        // The service gets this playlist before any PLAY intent, so the TRACK_INDEX sent with the
        // intent indexes the same list. The value 2 written here and sent as PLAYER_TYPE is the
        // one AudioServiceReceiver requires before it applies a state broadcast.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setReady(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }

        // These items go to the player without any cache lookup. The seek bar position is stored
        // as the file's progress when the cache is bound and also travels with the intent, so
        // playback starts where the bar shows.
        if (item.isLocalFile() || item.isResourceFile() || item.isUnsupported()) {
            Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
            int seekTo = getSeekProgress();
            intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", seekTo);
            if (cacheService != null) {
                cacheService.setProgress2(item.uri, seekTo);
            }
            setStatusText(CacheState.PLAYING);
            startAudioIntent(intent);
            return;
        }

        if (!item.isRemoteFile()) {
            return;
        }

        if (cacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }

        if (cacheService.hasCachedFile(item.uri)) {
            Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
            int seekTo = getSeekProgress();
            intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", seekTo);
            cacheService.setProgress2(item.uri, seekTo);
            // The label depends on what the service is already doing for this same file: STREAMING
            // while it is still streaming it, PLAYING otherwise.
            boolean streaming = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreamingActive();
            setStatusText(streaming ? CacheState.STREAMING : CacheState.PLAYING);
            startAudioIntent(intent);
            return;
        }

        // Streams an uncached file. If the service already reports its cache active for this file,
        // PLAYING is shown in place of STREAMING.
        if (playerType == PlayerType.STREAM) {
            Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
            int seekTo = getSeekProgress();
            intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", seekTo);
            cacheService.setProgress2(item.uri, seekTo);
            boolean cacheActive = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isCacheActive();
            setStatusText(cacheActive ? CacheState.PLAYING : CacheState.STREAMING);
            startAudioIntent(intent);
        } else {
            // Download path. canDownload refuses while the file is queued, downloading, downloaded
            // or playing, so repeated taps do not start a second download. The seek position is
            // stored first so that later playback of the downloaded file can start there.
            String fileUrl = item.uri;
            if (canDownload(fileUrl)) {
                if (fileUrl != null && fileUrl.length() > 0) {
                    // Without external storage a toast explains and neither progress nor download
                    // is started.
                    if (!StorageUtils.isAvailable()) {
                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        return;
                    }
                    cacheService.setProgress2(item.uri, getSeekProgress());
                    boolean started = cacheService.download(fileUrl, true);
                    if (!started) {
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * The container's click listener follows the visible button: pause while playing, play
     * otherwise, so a tap anywhere on the buttons area does what the shown icon says. When both
     * buttons exist, exactly one is visible.
     */
    private void setPlayPauseVisible(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False while the cache service is unbound. Otherwise every status except QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING allows a download, including NONE, PAUSED, CANCELLED and ERROR.
     */
    private boolean canDownload(String fileUrl) {
        if (cacheService == null) {
            return false;
        }
        CacheState status = cacheService.getStatus(fileUrl);
        return status != CacheState.QUEUED
            && status != CacheState.DOWNLOADING
            && status != CacheState.DOWNLOADED
            && status != CacheState.PLAYING;
    }

    /**
     * Main redraw for one episode. An index the playlist does not resolve leaves trackIndex and
     * the screen unchanged. After the text fields it restores status and saved position from the
     * cache, sets the seek range from the item's duration, refreshes both menus, and finally lets
     * syncPlaybackState replace the cached values if the service is playing this episode.
     */
    private void showTrack(int index) {
        if (playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }

        trackIndex = index;

        String titleValue = item.title;
        String descriptionValue = item.description;
        String dateValue = "";
        // A date DateParser can read becomes a relative span with minute resolution and
        // abbreviated units and months; text it cannot read is shown as it is.
        if (item.dateText != null && item.dateText.length() > 0) {
            Date date = DateParser.parse(item.dateText);
            Date now = new Date();
            if (date != null) {
                dateValue = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                dateValue = item.dateText;
            }
        }

        TextView title = (TextView) findViewById(R.id.title_text);
        if (title != null) {
            title.setText(titleValue);
        }

        TextView tracks = (TextView) findViewById(R.id.track_text);
        // The count is one-based: index 0 in a playlist of 12 reads as 1 of 12 through the x_of_y
        // string.
        if (trackIndex == -1 || playlist == null) {
            if (tracks != null) {
                tracks.setVisibility(View.GONE);
            }
        } else {
            String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (tracks != null) {
                tracks.setText(trackText);
                tracks.setVisibility(View.VISIBLE);
            }
        }

        TextView date = (TextView) findViewById(R.id.date_text);
        // The date line is hidden when the item had no date text, so no empty row is left.
        if (dateValue == null || dateValue.length() <= 0) {
            if (date != null) {
                date.setVisibility(View.GONE);
            }
        } else {
            if (date != null) {
                date.setText(dateValue);
                date.setVisibility(View.VISIBLE);
            }
        }

        TextView description = (TextView) findViewById(R.id.description_text);
        if (description != null) {
            // A null description falls back to the no_description string instead of an empty view.
            if (descriptionValue == null) {
                descriptionValue = getString(R.string.no_description);
            }
            description.setText(descriptionValue);
        }

        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistDivider = findViewById(R.id.artist_line);
        TextView nextArtist = (TextView) findViewById(R.id.artist_text);
        String optionalValue = "";
        if (optionalValue.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistDivider != null) {
                artistDivider.setVisibility(View.VISIBLE);
            }
            if (nextArtist != null) {
                nextArtist.setText(optionalValue);
                nextArtist.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistDivider != null) {
                artistDivider.setVisibility(View.GONE);
            }
            if (nextArtist != null) {
                nextArtist.setVisibility(View.GONE);
            }
        }

        // Status and saved position come from the cache first. The download bar is hidden unless
        // this file is downloading, so moving to another episode does not leave the previous
        // file's progress on screen.
        refreshStatus(item.uri);
        if (getCacheState(item.uri) != CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }
        restoreProgress(item.uri);

        // The seek range is in milliseconds: a 1800-second episode gets a max of 1800000. Items
        // without a positive duration keep the previous max and total label until the service
        // reports a duration.
        if (item.durationSeconds > 0) {
            setTotalTime(TimeFormatter.formatSeconds(item.durationSeconds));
            if (seekBar() != null) {
                seekBar.setMax(item.durationSeconds * 1000);
            }
        }

        updateGoToTrackItem();
        updateDownloadMenu();
        // Runs last so a live player state replaces the cached status and position set above.
        syncPlaybackState();

        getActivityTitleForAnalytics();
        Analytics.sendEvent("Podcast (" + AppUtils.getAnalyticsName(this, themeId) + ")", "Show Track", titleValue);
    }

    /**
     * True when the service holds a playlist matching this one, whatever track it is on; used to
     * gate rewind, stop and the go-to-track item.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isDownloading(String fileUrl) {
        if (cacheService == null) {
            return false;
        }
        CacheState status = cacheService.getStatus(fileUrl);
        return status == CacheState.DOWNLOADING;
    }

    /**
     * Compares the playlist's own current index with the shown track, not the service's
     * trackIndex.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isQueuedOrDownloading(String fileUrl) {
        if (cacheService == null) {
            return false;
        }
        CacheState status = cacheService.getStatus(fileUrl);
        return status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
    }

    /**
     * Needs both a matching playlist and the service's trackIndex equal to the shown one. Pause,
     * seek, progress saving and the seek bar listener rely on this before touching the player.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    }

    /**
     * Null or empty URLs never match; any other URL matches when it equals the shown item's uri.
     */
    private boolean isCurrentFile(String url) {
        if (url == null || url.length() <= 0) {
            return false;
        }
        String current = getCurrentFileKey();
        return url.equals(current);
    }

    /**
     * Returns NONE while the cache service is unbound, which showTrack treats as not downloading.
     */
    private CacheState getCacheState(String fileUrl) {
        if (cacheService != null) {
            return cacheService.getStatus(fileUrl);
        } else {
            return CacheState.NONE;
        }
    }

    /**
     * Only pauses when the service is on this exact track. PAUSED is written to the cache before
     * the PAUSE intent is sent, so the stored status changes even if the service is slow to react.
     */
    private void pauseCurrent() {
        if (audioService == null || playlist == null) {
            return;
        }
        boolean current = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
        if (!current) {
            return;
        }

        if (cacheService != null) {
            cacheService.setStatus(getCurrentFileKey(), CacheState.PAUSED);
        }
        Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
        startService(intent);
    }

    /**
     * Seek bar position in milliseconds, or 0 when the bar is missing; playTrack sends it as
     * SEEK_TO and stores it as the file's progress.
     */
    private int getSeekProgress() {
        if (seekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    private void setStatusMessage(String message) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(message);
        }
    }

    /**
     * The item's uri is the key for cache lookups and for matching broadcasts; an empty string
     * comes back when no item is at trackIndex.
     */
    private String getCurrentFileKey() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Without a cache service the status text is left as it was.
     */
    private void refreshStatus(String fileUrl) {
        if (cacheService != null) {
            CacheState status = cacheService.getStatus(fileUrl);
            setStatusText(status);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Positive saved positions are applied. A stored 0 resets the bar and label to the start.
     */
    private void restoreProgress(String fileUrl) {
        if (cacheService == null) {
            return;
        }
        int pos = cacheService.getProgress(fileUrl);
        // The else branch calls seekBar() again, so a missing bar leaves both bar and label
        // untouched.
        if (pos > 0 && seekBar() != null) {
            seekBar.setProgress(pos);
            setCurrentTime(TimeFormatter.formatMillis(pos));
        } else if (seekBar() != null) {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
        }
    }

    /**
     * Shown only when the service holds this playlist but the playlist's current index differs
     * from the shown episode, so the item leads back to what is playing. The menu is invalidated
     * only when visibility flips, so repeated broadcasts do not rebuild it each time.
     */
    private void updateGoToTrackItem() {
        if (goToTrackItem == null) {
            return;
        }
        boolean visible = goToTrackItem.isVisible();
        boolean shouldShow = false;
        if (audioService != null) {
            if (trackIndex != -1) {
                boolean isActive = isPlaylistActive();
                boolean isSameTrack = isCurrentTrack();
                if (isActive && !isSameTrack) {
                    shouldShow = true;
                }
            }
        }
        if (visible != shouldShow) {
            goToTrackItem.setVisible(shouldShow);
            supportInvalidateOptionsMenu();
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Without cache service or playlist all three items hide. Otherwise download shows for an
     * uncached remote file that canDownload allows, cancel only while DOWNLOADING, and delete
     * whenever a cached copy exists. Any change invalidates the menu, which reruns
     * onPrepareOptionsMenu; that method also checks downloadEnabled and counts QUEUED for cancel,
     * and its result is what the user sees.
     */
    private void updateDownloadMenu() {

        boolean menuChanged = false;
        if (cacheService == null || playlist == null) {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                menuChanged = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                menuChanged = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                menuChanged = true;
            }
            if (menuChanged) {
                supportInvalidateOptionsMenu();
            }
            return;
        }

        String fileKey = getCurrentFileKey();
        AudioItem item = playlist.getItem(trackIndex);
        boolean isUncachedRemote = item != null && item.isRemoteFile() && !cacheService.hasCachedFile(fileKey);

        if (downloadItem != null) {
            boolean visible = downloadItem.isVisible();
            boolean shouldBeVisible = isUncachedRemote && canDownload(fileKey);
            if (visible != shouldBeVisible) {
                downloadItem.setVisible(shouldBeVisible);
                menuChanged = true;
            }
        }

        if (cancelDownloadItem != null) {
            boolean visible = cancelDownloadItem.isVisible();
            boolean shouldBeVisible = isUncachedRemote && isDownloading(fileKey);
            if (visible != shouldBeVisible) {
                cancelDownloadItem.setVisible(shouldBeVisible);
                menuChanged = true;
            }
        }

        if (deleteItem != null) {
            boolean visible = deleteItem.isVisible();
            boolean shouldBeVisible = cacheService.hasCachedFile(getCurrentFileKey());
            if (visible != shouldBeVisible) {
                deleteItem.setVisible(shouldBeVisible);
                menuChanged = true;
            }
        }

        if (menuChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Reads the state from the bound service rather than from a broadcast and handles each state
     * as applyPlaybackState does. When the service is on another track, play is shown and blinking
     * stops, leaving the cached status and position that showTrack set.
     */
    private void syncPlaybackState() {
        if (audioService == null) {
            return;
        }

        boolean sameTrack = isCurrentTrackPlaying();
        setPlayPauseVisible(audioService.isPlaying() && sameTrack);
        if (!sameTrack) {
            stopBlink();
            return;
        }

        PlaybackState state = audioService.getState();
        if (state == PlaybackState.Playing) {
            updateSeekBar();
            stopBlink();
            setStatusText(resolveCacheState(getCurrentFileKey(), CacheState.PLAYING));
        } else if (state == PlaybackState.Paused) {
            startBlink();
            setStatusText(CacheState.PAUSED);
        } else if (state == PlaybackState.Stopped) {
            resetSeekBar();
            stopBlink();
            setStatusText(resolveCacheState(getCurrentFileKey(), CacheState.STOPPED));
        } else if (state == PlaybackState.Preparing) {
            stopBlink();
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemoteFile()) {
                    if (cacheService == null || !cacheService.hasCachedFile(item.uri)) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Returns bar and label to the start without changing the stored progress.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Looks the seek bar up again on every call instead of using the cached one. If the service
     * has this track prepared, range, position and total come from the player in milliseconds and,
     * while playing, a one-second position poll starts; otherwise the stored cache progress is
     * shown. The listener is attached again on each call.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null) {
            return;
        }

        boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean isCurrentTrack = isCurrentPlaylist && audioService.trackIndex == trackIndex;
        boolean prepared = audioService.isPrepared();

        // Example: a duration of 240000 ms and a position of 61000 ms set max 240000 and progress
        // 61000, and both labels are formatted by TimeFormatter; a position of 0 or less shows
        // 0:00.
        if (prepared && isCurrentTrack) {
            int max = audioService.getDuration();
            seekBar.setMax(max);
            int pos = audioService.getPosition();
            String posLabel = "";
            if (pos > 0) {
                seekBar.setProgress(pos);
                posLabel = TimeFormatter.formatMillis(pos);
            } else {
                seekBar.setProgress(0);
                posLabel = "0:00";
            }
            setCurrentTime(posLabel);

            int dur = audioService.getDuration();
            String durLabel = (dur > 0) ? TimeFormatter.formatMillis(dur) : "0:00";
            setTotalTime(durLabel);

            if (audioService.isPlaying()) {
                // positionUpdater reposts itself each second while playing, so this single post
                // starts a chain that runs until playback stops or pauses.
                seekBar.postDelayed(positionUpdater, 1000);
            }
        } else {
            AudioItem item = null;
            if (playlist != null) {
                item = playlist.getItem(trackIndex);
            }
            if (cacheService != null && item != null) {
                int pos = cacheService.getProgress(item.uri);
                String posLabel = "";
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    posLabel = TimeFormatter.formatMillis(pos);
                } else {
                    seekBar.setProgress(0);
                    posLabel = "0:00";
                }
                setCurrentTime(posLabel);
            } else {
                seekBar.setProgress(0);
            }
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress calls from polling, broadcasts and restores arrive with fromUser
                // false and are ignored, so they never turn into seeks.
                if (!fromUser) {
                    return;
                }
                // Dragging while the service plays another track only moves the label and stored
                // progress, so the next play of this episode starts there through SEEK_TO. Nothing
                // is saved while the audio service is unbound.
                if (audioService != null) {
                    boolean current = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
                    if (current) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.formatMillis(progress));
                    if (cacheService != null) {
                        cacheService.setProgress2(getCurrentFileKey(), progress);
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
        // Pause shows only while the service is playing this track.
        setPlayPauseVisible(audioService.isPlaying() && isCurrentTrack);
    }

    private void setPlayPauseHidden() {
        setPlayPauseVisible(false);
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stopping also forces the label visible, so a blink stopped in its hidden phase does not
     * leave the time invisible. Skipped while the label has not been found.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Created and registered in onStart, then unregistered and set to null in onStop; the null
     * check in onStart keeps it from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Handles download progress, cancel and error broadcasts for the shown episode's file only;
     * events whose FROM_URI is empty or names another file are dropped.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileUrl = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileKey())) {

                    long bytes = intent.getLongExtra("com.mivorio.dev805483.app912635.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev805483.app912635.extra.TOTAL_BYTES", 0);

                    // With a known total both byte counts pass through toKilobytes before reaching
                    // the int-based progress bar, and the text shows bytes of total. Without a
                    // total only the downloaded size is shown and the bar is left as it was.
                    if (total > 0) {
                        String status = TimeFormatter.formatProgress(context,
                                bytes, total, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(status);
                        updateDownloadProgress(
                                TimeFormatter.toKilobytes(bytes),
                                TimeFormatter.toKilobytes(total));
                    } else {
                        String status = TimeFormatter.formatProgress(context,
                                bytes, context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(status);
                    }

                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileUrl = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileKey())) {
                    setStatusText(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUrl = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileKey())) {
                    // A non-empty message from the downloader is shown inside the error_message
                    // string; otherwise the generic ERROR label is used.
                    String msg = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                    if (msg != null && msg.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, msg));
                    } else {
                        setStatusText(CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateDownloadMenu();
                }
            }
        }
    }

    // Audio --------------------------------------------------------------------------------------

    private boolean audioBound;
    /**
     * audioBindRequested keeps onStart and startAudioIntent from binding again while a connection
     * is pending; both flags are reset in onStop after unbinding.
     */
    private boolean audioBindRequested;
    private AudioService audioService;

    /**
     * With its own playlist, the activity hands it to the service if the service has none, adopts
     * the service's instance when the two match so indices and state agree, and leaves the service
     * alone while it is Preparing, Playing or Paused another playlist. Without a playlist, it
     * adopts the service's list when player type 2 holds one created for this activity class, then
     * shows its current track.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A null reference from the binder returns before audioBound is set, so the activity
            // keeps treating the service as unbound.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (audioService == null) {
                return;
            }
            audioBound = true;
            updateSeekBar();

            if (playlist != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        playlist = audioPlaylist;
                    } else if (audioPlaylist.state == PlaybackState.Preparing
                            || audioPlaylist.state == PlaybackState.Playing
                            || audioPlaylist.state == PlaybackState.Paused) {
                        // Nothing to do
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                supportInvalidateOptionsMenu();
                if (audioService != null) {
                    // If the service is paused on the shown episode when the connection comes up,
                    // the time label blinks as it does after a pause tap.
                    if (playlist.getCurrentIndex() == trackIndex) {
                        if (audioService.state == PlaybackState.Paused) {
                            AudioItem playlistItem = playlist.getCurrentItem();
                            if (playlistItem != null && playlistItem.isSameAs(audioService.getCurrentItem())) {
                                startBlink();
                            }
                        }
                    }
                }
            } else {
                Playlist audioPlaylist = audioService.getPlaylist();
                // The service's playlist counts as this activity's when its className equals this
                // class name or this class name contains its classNameFragment.
                if (audioPlaylist != null && audioPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String className = getClass().getName();
                    boolean isThisActivity = className.equals(audioPlaylist.className) || className.contains(audioPlaylist.classNameFragment);
                    if (isThisActivity) {
                        playlist = audioPlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the reference so every caller treats the service as gone.
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * Player broadcasts. A state change applies only when the player type is 2 and the broadcast
     * item is the playlist's current item at the shown index; any other state change resets this
     * screen to idle, with play hidden, bar at 0:00 and no blinking.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev805483.app912635.extra.CURRENT_ITEM");

                if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
                    // The STATE extra must hold a PlaybackState constant name, since valueOf
                    // throws for a missing or unknown one.
                    applyPlaybackState(PlaybackState.valueOf(playbackState));
                    if (PlaybackState.valueOf(playbackState) == PlaybackState.Playing) {
                        updateGoToTrackItem();
                    }
                } else {
                    resetSeekBar();
                    setPlayPauseHidden();
                    stopBlink();
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates for the shown file move the bar and label and are saved as
                // progress, so returning to the episode later restores the same spot.
                String fileUrl = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");
                if (isCurrentFile(fileUrl)) {
                    int pos = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    if (seekBar() != null) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatMillis(pos));
                    }

                    if (cacheService != null) {
                        cacheService.setProgress2(fileUrl, pos);
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track unless that track is already shown.
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex) {
                    showTrack(newTrackIndex);
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                // The error label is shown only while the audio service is bound.
                if (audioService != null) {
                    setStatusText(CacheState.ERROR);
                }
            }
        }
    }

    private AudioServiceReceiver audioReceiver;

    // Cache --------------------------------------------------------------------------------------

    private boolean cacheBindRequested;
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * The cache selects audio_cache.dat and merges this podcast's own cache file before any status
     * or progress is read. Stored progress is restored only when the service is not playing this
     * episode, because a playing episode's live position is drawn from the player instead.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            if (cacheService != null) {
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadAndMerge("Podcast_1626919781_743f34770d_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshStatus(item.uri);
                        boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
                        if (!isCurrent) {
                            restoreProgress(item.uri);
                        }
                    }
                    updateDownloadMenu();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Cache broadcasts. LOADED refreshes the menu for either of the two cache file names; every
     * other action applies only to the shown file. DOWNLOADED and ALREADY_IN_CACHE are handled the
     * same way.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            CacheState status;

            if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1626919781_743f34770d_cache.dat")) {
                        updateDownloadMenu();
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fileUrl = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileKey())) {
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fileUrl = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileKey())) {
                    hideDownloadProgress();
                    updateDownloadMenu();
                    status = CacheState.DOWNLOADED;
                    setStatusText(status);
                    // Stores DOWNLOADED, together with the live position when this episode is the
                    // one playing.
                    saveCacheStatus(fileUrl, status);
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED".equals(action)) {
                String fileUrl = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileKey())) {
                    // The deleted notice stays for 4500 ms; then the status is rebuilt from the
                    // player when it is playing or paused, otherwise from the cache, and the menu
                    // is refreshed so delete hides.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (uiHandler != null) {
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheState.PAUSED);
                                    } else if (cacheService != null) {
                                        CacheState status = cacheService.getStatus(getCurrentFileKey());
                                        setStatusText(status);
                                    }
                                } else if (cacheService != null) {
                                    CacheState status = cacheService.getStatus(getCurrentFileKey());
                                    setStatusText(status);
                                }
                                updateDownloadMenu();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast_1626919781_743f34770d_Episode.this,
                            context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fileUrl = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileKey())) {
                    setStatusText(CacheState.CANCELLED);
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR".equals(action)) {
                String fileUrl = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileKey())) {
                    String msg = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                    if (msg != null && msg.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, msg));
                    } else {
                        setStatusText(CacheState.ERROR);
                    }
                    updateDownloadMenu();
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentFileKey())) {
                    String stateName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATUS");
                    if (stateName != null) {
                        // STATUS must hold a CacheState constant name, since valueOf throws for
                        // other values.
                        status = CacheState.valueOf(stateName);
                        setStatusText(status);
                        updateDownloadMenu();
                    }
                }
            }
        }
    }

    private AudioCacheServiceReceiver cacheReceiver;

    // Update task
    private Runnable positionUpdater = new Runnable() {
        // Position poll posted on the seek bar. It stops when the bar is gone, the service is
        // unbound, or the service is neither playing nor paused. While paused it draws once and
        // does not repost, so the chain ends at the first tick after a pause.
        @Override
        public void run() {
            if (seekBar == null) {
                return;
            }
            if (audioService == null) {
                return;
            }
            if (!audioService.isPlaying() && !audioService.isPaused()) {
                return;
            }

            boolean current = false;
            // Moves the bar only when the service is on this episode; otherwise it keeps polling
            // without drawing.
            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
                current = true;
            }

            if (current) {
                int pos = audioService.getPosition();
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.formatMillis(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(positionUpdater, 1000);
            }
        }
    };

    // UI --------------------------------------------------------------------------------------

    final class PlayClickListener implements View.OnClickListener {
        /**
         * Plays with the player type from preferences and sends a Play analytics event.
         */
        @Override
        public void onClick(View v) {
            playTrack(playerType);
            getActivityTitleForAnalytics();
            Analytics.sendEvent("Podcast Episode", "Play", "Podcast_1626919781_743f34770d");
        }
    }

    /**
     * Pause does nothing unless the service is on the shown episode.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pauseCurrent();
        }
    }

    /**
     * Kept as fields so setPlayPauseVisible can swap the container's listener between them.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // Activity overrides -----------------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item references are kept for later visibility updates. With sharing on, the share
        // item is pinned as an action with its icon; otherwise it is removed from the menu.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            // Builds title, then the present parts of artist, album and date in parentheses, then
            // the uri. For a title T with only album A and a readable date the text is T (A,
            // formatted date) followed by the uri; a date DateParser cannot read is left out.
            case R.id.share: {
                String trackName = "";
                String shareText = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        trackName = audioItem.title;

                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String dateText = audioItem.dateText;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = dateText != null && dateText.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            trackName += " (";
                            Date date;
                            if (hasArtist) {
                                trackName += artist;
                                if (hasAlbum) {
                                    trackName += ", " + album;
                                }
                                if (hasDate) {
                                    date = DateParser.parse(dateText);
                                    if (date != null) {
                                        trackName += ", " + DateUtils.formatDateTime(Podcast_1626919781_743f34770d_Episode.this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                trackName += album;
                                if (hasDate) {
                                    date = DateParser.parse(dateText);
                                    if (date != null) {
                                        trackName += ", " + DateUtils.formatDateTime(Podcast_1626919781_743f34770d_Episode.this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                date = DateParser.parse(dateText);
                                if (date != null) {
                                    trackName += DateUtils.formatDateTime(Podcast_1626919781_743f34770d_Episode.this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            trackName += ")";
                        }
                        trackName += " " + audioItem.uri;
                    }
                    shareText = trackName;
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(intent);
                return true;
            }
            // Jumps to the playlist's current index; -1 means nothing is current and a toast says
            // so instead.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            // Uses the bound cache when available, otherwise starts the cache service with a
            // DOWNLOAD intent carrying the file and AUTOPLAY false.
            case R.id.download:
                if (cacheService != null) {
                    cacheService.download(getCurrentFileKey(), false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFileKey());
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteFile(getCurrentFileKey());
                } else {
                    Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFileKey());
                    startService(intent);
                }
                return true;
            // Cancel needs the bound cache; while it is unbound the selection does nothing.
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileKey());
                }
                return true;
            // Seeks the player to 0 and zeroes the stored progress of the playlist's current item,
            // which may differ from the shown one; the bar resets only when the shown episode is
            // the one playing.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        if (playlistItem != null) {
                            cacheService.setProgress2(playlistItem.uri, 0);
                        }
                    }
                    if (seekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            // STOP is sent only when the service holds this playlist.
            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Only trackIndex is saved; onCreate reads it back and onStart draws it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    /**
     * Runs on each menu invalidation. Go-to-track shows when the service holds this playlist and
     * the playlist's current index is set and differs from the shown one. Download, cancel and
     * delete follow the same rules as updateDownloadMenu, except cancel also shows while QUEUED
     * and everything hides when downloadEnabled is false.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToTrackItem != null) {
            if (playlist == null || audioService == null) {
                goToTrackItem.setVisible(false);
            } else {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                boolean visible = isCurrent && currentTrackIndex != -1 && currentTrackIndex != trackIndex;
                goToTrackItem.setVisible(visible);
            }
        }

        if (downloadEnabled && cacheService != null && playlist != null) {
            String fileUrl = getCurrentFileKey();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isUncachedRemote = item != null && item.isRemoteFile() && !cacheService.hasCachedFile(fileUrl);
            if (downloadItem != null) {
                downloadItem.setVisible(isUncachedRemote && canDownload(fileUrl));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isUncachedRemote && isQueuedOrDownloading(fileUrl));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(cacheService.hasCachedFile(getCurrentFileKey()));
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

    /**
     * Download, cancel, rewind, pause, stop and delete return at once; download-and-play, stream
     * and play leave the switch and send a Play analytics event.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int itemId = item.getItemId();
        switch (itemId) {
            case MENU_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.download(getCurrentFileKey(), false);
                } else {
                    intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFileKey());
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case MENU_DOWNLOAD_AND_PLAY:
                if (playlist == null) {
                    return true;
                }
                AudioItem currentItem = playlist.getItem(trackIndex);
                if (currentItem == null) {
                    return true;
                }

                // A fresh request code keeps each play PendingIntent distinct from earlier ones.
                // The intent travels to the cache with the download so the episode can be played
                // once it finishes.
                int requestCode = IdGenerator.nextId();
                PendingIntent pendingIntent = Podcast_1626919781_743f34770d.createPlayPendingIntent(this, playlist, trackIndex, currentItem.title, requestCode);
                if (cacheService != null) {
                    cacheService.downloadWithOptions(getCurrentFileKey(), false, true, pendingIntent);
                } else {
                    intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFileKey());
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(intent);
                }
                break;
            // Streams whatever the player type preference says.
            case MENU_STREAM:
                playTrack(PlayerType.STREAM);
                break;
            case MENU_PLAY:
                playTrack(playerType);
                break;
            case MENU_CANCEL_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileKey());
                }
                return true;
            case MENU_REWIND:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        if (playlistItem != null) {
                            cacheService.setProgress2(playlistItem.uri, 0);
                        }
                    }
                    if (seekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case MENU_PAUSE:
                if (isCurrentTrackPlaying()) {
                    pauseCurrent();
                }
                return true;
            case MENU_STOP:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev805483.app912635.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case MENU_DELETE:
                if (cacheService != null) {
                    cacheService.deleteFile(getCurrentFileKey());
                } else {
                    intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFileKey());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        Analytics.sendEvent("Podcast Episode", "Play", "Podcast_1626919781_743f34770d");
        return true;
    }

    /**
     * Rebuilt from current state on each long press. Without cache service or playlist only the
     * header appears. An uncached remote file gets download, cancel and stream entries depending
     * on its cache status; other files get play unless this track is playing. Pause and stop need
     * the service on this track, rewind needs a position above 0, and delete a cached copy.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService == null || playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);
        boolean uncachedRemote = item != null && item.isRemoteFile() && !cacheService.hasCachedFile(getCurrentFileKey());

        if (uncachedRemote) {
            if (downloadEnabled && canDownload(getCurrentFileKey())) {
                addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentFileKey())) {
                addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }
            // Stream is left out while the file is streaming, downloading, downloaded, playing or
            // paused.
            CacheState streamStatus = cacheService.getStatus(getCurrentFileKey());
            boolean canStream = streamStatus != CacheState.STREAMING
                    && streamStatus != CacheState.DOWNLOADING
                    && streamStatus != CacheState.DOWNLOADED
                    && streamStatus != CacheState.PLAYING
                    && streamStatus != CacheState.PAUSED;
            if (canStream) {
                addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
            }
            if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
            }
        } else {
            if (audioService == null) {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                }
            } else {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                }
            }
        }

        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
        }

        if (cacheService.hasCachedFile(getCurrentFileKey())) {
            addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public void onStart() {
        // Falls back to the playlist manager's last playlist, then shows the saved trackIndex or
        // the intent's TRACK_INDEX. The audio service is only bound, while the cache service is
        // started and then bound; an already bound cache just reloads its files. Each receiver is
        // registered once, and updateSeekBar runs last with whatever is connected.
        super.onStart();

        if (playlist == null) {
            playlist = Podcast_1626919781_743f34770d_PlaylistManager.getLastPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent triggerIntent = getIntent();
                if (triggerIntent != null) {
                    int index = triggerIntent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        playerType = PodcastPreferences.getPlayerType(this);

        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent cacheIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            // BIND_IMPORTANT raises the cache service's priority while this activity is bound to
            // it.
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast_1626919781_743f34770d_cache.dat");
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
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        updateSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The cache is saved first, while cacheService is still set. Both services are then unbound
     * and all three receivers unregistered so no broadcast reaches the stopped screen; statusView
     * and seekBar are cleared so they are looked up again on return.
     */
    @Override
    public void onStop() {
        super.onStop();
        AudioCacheService.saveCache(this, cacheService);

        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        statusView = null;
        seekBar = null;
    }

    /**
     * Stops the blink timer before the activity goes away so it no longer runs its task.
     */
    @Override
    public void onDestroy() {
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the controls into the stub, wires click listeners and context menus on play,
        // pause and the buttons area, resolves the theme id and restores trackIndex. playlist is
        // assigned later, in onStart, which is where the restored track is drawn.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1626919781_743f34770d_activity_title);

        // The inflated root keeps the id from its own layout instead of
        // taking one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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

        if (themeId == -1) {
            themeId = AppUtils.getThemeIdFor(this, "com.mivorio.dev805483.app912635.Podcast_1626919781_743f34770d");
        }

        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent triggerIntent = getIntent();
            if (triggerIntent != null) {
                int index = triggerIntent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1626919781_743f34770d_PlaylistManager.getLastPlaylist();
                showTrack(index);
            }
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 takes the tint from the theme until a toolbar swatch arrives.
        applyTint(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1626919781_743f34770d_activity_title);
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
    protected void onToolbarSwatchReady(int backgroundColor, int allVibrantColor) {
        // A background of -1 leaves the controls and header backgrounds as they are. The tint is
        // always reapplied, falling back to the theme color when allVibrantColor is -1.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
            LinearLayout detailHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (detailHeader != null) {
                detailHeader.setBackgroundColor(toolbarColor);
            }
        }
        applyTint(allVibrantColor);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // A relaunch replaces the intent so later getIntent calls see it, switches to the
        // manager's last playlist if there is one, and shows the new TRACK_INDEX when it is set.
        if (intent == null) {
            return;
        }
        this.setIntent(intent);

        Playlist lastPlaylist = Podcast_1626919781_743f34770d_PlaylistManager.getLastPlaylist();
        if (lastPlaylist != null) {
            playlist = lastPlaylist;
        }
        int index = intent.getIntExtra("TRACK_INDEX", -1);
        if (index != -1) {
            showTrack(index);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the ad into the content layout again when the base class signals a delayed load.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }
}
