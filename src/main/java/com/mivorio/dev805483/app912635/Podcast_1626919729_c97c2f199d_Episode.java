/*
 * Shows one episode from a shared playlist and lets the user play, pause, stream, rewind,
 * download, cancel or delete it. Playback goes through a bound AudioService and downloads, cached
 * files and saved positions through a bound AudioCacheService; onStart binds both and registers
 * three local broadcast receivers, and onStop unbinds and unregisters them all. loadTrack fills
 * the screen for a track index, and the receivers, menus and seek bar helpers then refresh status
 * text, buttons and menu items. Most helpers decide whether an event concerns the shown track by
 * comparing URIs with getCurrentUri or by checking playlist identity and the service's current
 * index. The playlist, trackIndex and both service references can be null at any call, so nearly
 * every method checks them first.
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
 * Detail screen for one episode. Its state lives in the fields below and is rebuilt from the
 * services and broadcasts on each onStart, because onStop drops both bindings and all receivers.
 */
public class Podcast_1626919729_c97c2f199d_Episode extends MivorioActivity {

    /**
     * -1 means the page id has not been looked up yet; onCreate resolves it, and loadTrack uses it
     * to name the page in its analytics event.
     */
    int pageId = -1;
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    /**
     * Index of the shown item in playlist, or -1 when none is loaded. Only loadTrack changes it,
     * and only when the playlist has an item there. onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;
    private int toolbarColor;
    private MenuItem gotoCurrentTrackItem;
    /**
     * Always true here, so onCreateOptionsMenu keeps the share item and shows it as an action.
     */
    private boolean showShareItem = true;
    /**
     * Set when a bind to AudioService is requested and cleared in onStop, so onStart does not
     * issue a second bind while the first is still pending.
     */
    private boolean serviceBindRequested;
    /**
     * Same role as serviceBindRequested, but for the AudioCacheService binding made in onStart.
     */
    private boolean cacheBindRequested;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Mode for the play button and context item 15. onStart replaces this default with the stored
     * preference.
     */
    private PlayerType playMode = PlayerType.STREAM;
    private FileDownloaderReceiver fileDownloadReceiver;
    private SeekBar seekBar;
    /**
     * Created while the activity is constructed on the main thread, so the delayed runnable posted
     * by the DELETED broadcast runs on the UI thread.
     */
    private final Handler handler = new Handler();
    private AudioCacheServiceReceiver audioCacheReceiver;
    private TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * Flipped on each blink tick to alternate the current-time text between visible and invisible.
     */
    private boolean blinkVisible;
    private TextView statusText;
    private ProgressBar downloadProgress;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Tint for the play and pause icons and the time, status, track and date texts; applyTintColor
     * replaces it.
     */
    private int tintColor = 0xDFFFFFFF;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Both listeners are single instances; updatePlayPauseButtons swaps which one the buttons
     * container uses, so a tap there pauses while playing and plays otherwise.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Static, so it applies to every instance; it gates the download items in both the context
     * menu and the options menu.
     */
    private static boolean downloadEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen may be reached.
     */
    private static MivorioActivity.ParentChecker navigator = new MivorioActivity.ParentChecker();

    /**
     * Adds the item only when its id is not already in the menu, so a menu built from several
     * state checks never lists the same entry twice.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleResId) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, titleResId);
        }
    }

    /**
     * A background color of -1 means no swatch color is available, so the header and controls keep
     * their backgrounds; the foreground color is still applied as the tint.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout v = (LinearLayout) findViewById(R.id.music_controls);
            if (v != null) {
                v.setBackgroundColor(toolbarColor);
            }
            v = (LinearLayout)findViewById(R.id.episode_header);
            if (v != null) {
                v.setBackgroundColor(bgColor);
            }
        }
        applyTintColor(fgColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1626919729_c97c2f199d_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Looks the seek bar up lazily and caches it. onStop clears the cached view, so the next call
     * finds it again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns the cache service's status for uri, falling back to defaultState when the service is
     * not bound or reports NONE. For example, a playing item whose status is DOWNLOADED shows
     * DOWNLOADED instead of PLAYING.
     */
    private CacheItem.CacheState resolveCacheStatus(String uri, CacheItem.CacheState defaultState) {
        if (audioCacheService == null) {
            return defaultState;
        }
        CacheItem.CacheState status = audioCacheService.getStatus(uri);
        if (status == CacheItem.CacheState.NONE) {
            return defaultState;
        }
        return status;
    }

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Called when the cache service binding completes. It loads the cache data and then refreshes
     * the status, saved position and menu for the shown track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // cacheBound is set even when the reference yields no service, so onStop still unbinds
            // this connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            cacheBound = true;
            if (audioCacheService != null) {
                // Selects the shared cache file, then merges this page's own file. onStart repeats
                // the same two calls in the same order when the service is already bound.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast_1626919729_c97c2f199d_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);
                        // When the audio service is on this exact track, the seek bar follows the
                        // live position. The saved cache position is restored only otherwise, so
                        // it cannot overwrite the live one.
                        boolean currentAudio = audioService != null &&
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                audioService.currentIndex == trackIndex;
                        if (!currentAudio) {
                            restoreDownloadProgress(item.uri);
                        }
                    }
                    // Menu items depend on cache state, which was unknown until now.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's process goes away. The binding itself stays registered,
            // and onStop still decides whether to unbind based on cacheBound.
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * An opaque-white color (0xFFFFFFFF, which is also the int -1 that onCreate passes) means no
     * explicit tint, so the contrast color of the toolbar theme's primary color is used. If the
     * theme attribute does not resolve, the previous tintColor is kept.
     */
    private void applyTintColor(int color) {
        if (color == 0xFFFFFFFF) {
            int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getContrastColor(ThemeUtils.getThemePrimaryColor(this, themeResId));
                tintColor = color;
            }
        } else {
            tintColor = color;
        }

        // SRC_IN keeps each icon's shape from its alpha and paints it in tintColor; the text views
        // below just get the same color.
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView txt = (TextView)findViewById(R.id.time_current);
        if (txt != null) {
            txt.setTextColor(tintColor);
        }
        txt = (TextView)findViewById(R.id.status_text);
        if (txt != null) {
            txt.setTextColor(tintColor);
        }
        txt = (TextView)findViewById(R.id.time_total);
        if (txt != null) {
            txt.setTextColor(tintColor);
        }
        txt = (TextView)findViewById(R.id.track_text);
        if (txt != null) {
            txt.setTextColor(tintColor);
        }
        txt = (TextView)findViewById(R.id.date_text);
        if (txt != null) {
            txt.setTextColor(tintColor);
        }
    }

    /**
     * Starts the service so it keeps running after this screen unbinds. It binds only if not yet
     * connected; when already connected, onServiceConnected will not fire again, so the seek bar
     * is refreshed directly.
     */
    private void startAndBindService(Intent intent) {
        startService(intent);
        if (!audioServiceConnected) {
            serviceBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Looks up the status view lazily. STOPPED and READY clear the text; every other state shows
     * its label.
     */
    private void showCacheStatus(CacheItem.CacheState status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Hides the bar once progress reaches max. For example, 50 of 100 stays visible and 100 of 100
     * is hidden.
     */
    private void showDownloadProgress(int progress, int max) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Maps a playback state onto buttons, blink and status text. Paused always shows PAUSED, while
     * Playing and Stopped show the cache status when it is not NONE. Preparing shows the buffering
     * text only for a remote item that is not cached, and any other state returns without touching
     * the status text.
     */
    private void showPlaybackState(AudioService.PlaybackState state) {
        updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
        CacheItem.CacheState desiredStatus;
        if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            stopBlink();
            desiredStatus = resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING);
        } else if (state == AudioService.PlaybackState.Paused) {
            startBlink();
            desiredStatus = CacheItem.CacheState.PAUSED;
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            stopBlink();
            desiredStatus = resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED);
        } else {
            if (state == AudioService.PlaybackState.Preparing) {
                stopBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
            return;
        }
        showCacheStatus(desiredStatus);
    }

    /**
     * Saves the status together with the player position when one is known. Without a playback
     * service on this track, or with a position of -1, only the status is stored.
     */
    private void saveCacheState(String uri, CacheItem.CacheState state) {
        // Does nothing without a URI, a bound cache service and a playlist.
        if (uri != null && audioCacheService != null && playlist != null) {
            int position;
            // Reads the live position only while the service is on this track; otherwise the -1
            // sentinel selects the status-only call below.
            if (isCurrentPlaying()) {
                position = audioService.getPosition();
            } else {
                position = -1;
            }
            if (position != -1) {
                audioCacheService.setProgressAndStatus(uri, position, state);
                return;
            }
            audioCacheService.setStatus(uri, state);
        }
    }

    /**
     * The playlist is handed to the service and prepared before the route is chosen. Local and
     * bundled items and live streams play straight away. Other remote items go through the cache:
     * a cached file plays from the cache, STREAM mode streams, and any other mode starts a download
     * only when the item is downloadable. Every route first stores the seek bar position as saved
     * progress, so playback or a later visit resumes there.
     */
    private void playWithMode(PlayerType mode) {
        // An empty playlist or an index outside it gives no route, so nothing starts.
        if (playlist == null || !playlist.hasItem(trackIndex)) {
            return;
        }
        // Hands over this playlist and prepares it before any PLAY intent is sent. Player type 2
        // is the same value that onStart, onServiceConnected and the STATE_CHANGED check use for
        // this screen.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.prepare(true);
        }
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null) {
            return;
        }
        // These items need no cache, so they play at once whatever the mode is.
        if (audioItem.isLocal() || audioItem.isBundled() || audioItem.isLiveStream()) {
            Intent audioServiceIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            audioServiceIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
            audioServiceIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
            // The seek bar value becomes both the start position sent to the service and the saved
            // progress.
            int seekPos = getSeekPosition();
            audioServiceIntent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", seekPos);
            if (audioCacheService != null) {
                audioCacheService.setProgress(audioItem.uri, seekPos);
            }
            showCacheStatus(CacheItem.CacheState.PLAYING);
            startAndBindService(audioServiceIntent);
            return;
        }
        // Items that are neither local, bundled, live nor remote match no route and nothing
        // happens.
        if (!audioItem.isLiveStream() && audioItem.isRemote()) {
            if (audioCacheService != null) {
                // local cache
                if (audioCacheService.isCached(audioItem.uri)) {
                    Intent audioServiceIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    audioServiceIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
                    audioServiceIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
                    int seekPos = getSeekPosition();
                    audioServiceIntent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", seekPos);
                    audioCacheService.setProgress(audioItem.uri, seekPos);
                    CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
                    if (audioService != null) {
                        String efn = audioService.getCurrentItem().uri;
                        if (isCurrentFile(efn) && audioService.isStreaming()) {
                            state = CacheItem.CacheState.STREAMING;
                        }
                    }
                    showCacheStatus(state);
                    startAndBindService(audioServiceIntent);
                } else if (mode == PlayerType.STREAM) {
                    Intent audioServiceIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    audioServiceIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
                    audioServiceIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
                    int seekPos = getSeekPosition();
                    audioServiceIntent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", seekPos);
                    audioCacheService.setProgress(audioItem.uri, seekPos);
                    CacheItem.CacheState state = CacheItem.CacheState.STREAMING;
                    if (audioService != null) {
                        String efn = audioService.getCurrentItem().uri;
                        if (isCurrentFile(efn) && audioService.isPlayingFromCache()) {
                            state = CacheItem.CacheState.PLAYING;
                        }
                    }
                    showCacheStatus(state);
                    startAndBindService(audioServiceIntent);
                } else if (isDownloadable(audioItem.uri)) {
                    String url = audioItem.uri;
                    if (url != null && url.length() > 0) {
                        // Downloads need external storage, so the user is told and nothing is
                        // saved when it is missing.
                        if (!NetworkState.isExternalStorageAvailable()) {
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Saves the seek position first, so playback after the download resumes
                        // from it.
                        audioCacheService.setProgress(audioItem.uri, getSeekPosition());
                        if (!audioCacheService.download(url, true)) {
                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else {
                // Remote items cannot play without the cache service, so the user gets an error.
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Reconciles this screen's playlist with the service's. An empty service list gets ours; an
     * identical one replaces our instance so index and state come from the service; a different
     * one is replaced only when it is not preparing, playing or paused. Without a playlist of our
     * own, the service's list is adopted when its player type is 2 and its class name matches this
     * class.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // If the reference yields no service, the connection is left unmarked and nothing else
            // happens.
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            if (audioService == null) return;
            audioServiceConnected = true;
            updateSeekBar();
            if (playlist != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    boolean playlistsSame = playlist.isSameAs(serviceList);
                    if (playlistsSame) {
                        // Keeps the service's own instance, so getCurrentIndex and playbackState
                        // read below reflect live playback.
                        playlist = serviceList;
                    } else if (serviceList.playbackState != AudioService.PlaybackState.Preparing &&
                            serviceList.playbackState != AudioService.PlaybackState.Playing && 
                            serviceList.playbackState != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // The goto-current-track item depends on the playlists just compared.
                supportInvalidateOptionsMenu();
                if (audioService != null) {
                    // Reopening the screen on the paused current track resumes the blinking time
                    // display.
                    if (playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null && item.matches(audioService.getCurrentItem())) {
                            startBlink();
                        }
                    }
                }
            } else {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() <= 0) {
                    return;
                }
                // A screen opened without a playlist shows whatever the service is playing, but
                // only when the service's class name equals this class or contains the list's
                // suffix.
                if (audioService.getPlayerType() == 2) {
                    String className = getClass().getName();
                    if (className.equals(serviceList.className) || (className.contains(serviceList.classNameSuffix))) {
                        playlist = serviceList;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the reference; the next onStart binds again only after onStop has reset
            // serviceBindRequested.
            audioServiceConnected = false;
            audioService = null;
        }
    };

    private boolean audioServiceConnected;
    private AudioService audioService;

    /**
     * Exactly one of play and pause is visible, and the container's click listener matches the
     * shown button.
     */
    private void updatePlayPauseButtons(boolean playing) {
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
     * False when the cache service is not bound; otherwise true for any status except QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING. For example, NONE and CANCELLED allow a download.
     */
    private boolean isDownloadable(String url) {
        if (audioCacheService == null) return false;
        CacheItem.CacheState status = audioCacheService.getStatus(url);
        return status != CacheItem.CacheState.QUEUED &&
                status != CacheItem.CacheState.DOWNLOADING &&
                status != CacheItem.CacheState.DOWNLOADED &&
                status != CacheItem.CacheState.PLAYING;
    }

    /**
     * Shows the item at trackIndex; an index with no item returns early and keeps the previous
     * track. The field is set first because getCurrentUri and later helpers read it.
     */
    private void loadTrack(int trackIndex) {
        if (playlist == null) return;
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) return;
        this.trackIndex = trackIndex;
        String title = item.title;
        String description = item.description;
        String relativeDate = "";
        if (item.date != null && item.date.length() > 0) {
            // A parsable date becomes a relative span such as minutes or days ago, with minute
            // resolution; an unparsable date is shown as given.
            Date d = DateParser.parse(item.date);
            Date currentDate = new Date();
            if (d != null) {
                relativeDate = DateUtils.getRelativeTimeSpanString(d.getTime(),
                        currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                relativeDate = item.date;
            }
        }
        TextView txt = (TextView) findViewById(R.id.title_text);
        if (txt != null) {
            txt.setText(title);
        }
        txt = (TextView) findViewById(R.id.track_text);
        if (this.trackIndex != -1 && playlist != null) {
            // The index is zero-based, so index 2 in a 10-item playlist passes 3 and 10 to the "x
            // of y" string.
            String trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
            if (txt != null) {
                txt.setText(trackText);
                txt.setVisibility(View.VISIBLE);
            }
        } else {
            if (txt != null) {
                txt.setVisibility(View.GONE);
            }
        }
        txt = (TextView) findViewById(R.id.date_text);
        if (relativeDate == null || relativeDate.length() == 0) {
            if (txt != null) {
                txt.setVisibility(View.GONE);
            }
        } else {
            if (txt != null) {
                txt.setText(relativeDate);
                txt.setVisibility(View.VISIBLE);
            }
        }

        txt = (TextView) findViewById(R.id.description_text);
        if (txt != null) {
            // A missing description is replaced by a placeholder text.
            if (description == null) {
                description = getString(R.string.no_description);
            }
            txt.setText(description);
        }

        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);

        // The artist is the empty string here, so the else branch runs and the artist heading,
        // line and text are hidden.
        String artist = "";
        if (artist.length() > 0) {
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

        // Refreshes the status; the progress bar stays only while this item is downloading, and
        // the saved position is restored to the seek bar.
        updateCacheStatus(item.uri);
        if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }
        restoreDownloadProgress(item.uri);

        // The seek bar works in the same units as the service's getPosition and getDuration, hence
        // the factor 1000. For example, a 90 duration gives a max of 90000.
        if (item.duration > 0) {
            String duration = TimeFormatter.formatDuration(item.duration);
            setTotalTime(duration);
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }

        // Menu visibility and the play state depend on the new trackIndex, so these calls come
        // after it is set.
        updateGotoTrackItem();
        updateMenuItems();
        syncPlaybackState();

        getActivityTitleForAnalytics();
        // Records which track was shown, labelled with the page name resolved from pageId.
        Analytics.trackEvent("Podcast (" + AppUtils.getPageName(this, pageId) + ")", "Show Track", title);
    }

    /**
     * Reacts to cache service broadcasts. Apart from LOADED, every branch handles only events
     * whose URI equals the shown track's.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
                // Only the two cache files this screen loads trigger a menu refresh.
                if (fileName != null &&
                        (fileName.equals("audio_cache.dat") ||
                        fileName.equals("Podcast_1626919729_c97c2f199d_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished download and a file already in the cache are handled alike: the
                // progress bar hides, the status becomes DOWNLOADED and that status is saved with
                // the current position when one is known.
                final String uri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    showCacheStatus(CacheItem.CacheState.DOWNLOADED);
                    saveCacheState(uri, CacheItem.CacheState.DOWNLOADED);
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    // Shows the deleted message, then after 4500 ms replaces it with the real
                    // state. The runnable checks both services again because onStop may have
                    // cleared them in the meantime.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    int delay = 4500;
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheStatus(CacheItem.CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
                                    }
                                } else
                                if (audioCacheService != null) {
                                    showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
                                }
                                updateMenuItems();
                            }
                        }, delay);
                    }
                    Toast.makeText(Podcast_1626919729_c97c2f199d_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String error = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                    // Shows the service's error text when one came with the broadcast, else the
                    // generic ERROR label.
                    if (error != null && error.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, error));
                    } else {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");
                if (url != null && url.length() > 0 && url.equals(getCurrentUri())) {
                    String stateName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATUS");
                    if (stateName != null) {
                        // The extra must be the exact name of a CacheState constant; valueOf
                        // throws IllegalArgumentException for any other name.
                        CacheItem.CacheState state = CacheItem.CacheState.valueOf(stateName);
                        showCacheStatus(state);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * False without a bound cache service.
     */
    private boolean isDownloading(String uri) {
        if (audioCacheService == null) return false;
        return audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * True when the playlist's current index is the shown one, whatever the service is doing.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * False without a bound cache service; otherwise true for QUEUED or DOWNLOADING.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null) return false;
        CacheItem.CacheState status = audioCacheService.getStatus(uri);
        return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Stricter than isCurrentTrack: the service must be bound, hold a playlist that isSameAs this
     * one, and sit on trackIndex.
     */
    private boolean isCurrentPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
    }

    /**
     * A null or empty URI never matches, so broadcasts without a file are ignored even when no
     * track is loaded and getCurrentUri returns "".
     */
    private boolean isCurrentFile(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }

    /**
     * NONE stands in for the status when the cache service is not bound.
     */
    private CacheItem.CacheState getCacheStatus(String uri) {
        if (audioCacheService == null) {
            return CacheItem.CacheState.NONE;
        }
        return audioCacheService.getStatus(uri);
    }

    /**
     * Acts only when the service is on this track. PAUSED is written to the cache before the PAUSE
     * action is sent.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean currentAudio = playlist.isSameAs(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
            if (currentAudio) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
                }
                startService(new Intent("com.mivorio.dev805483.app912635.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
            }
        }
    }

    /**
     * 0 when the seek bar cannot be found.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Attached to the pause button and, while playing, to the buttons container.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Plays in the preferred mode and records a play event.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playWithMode(playMode);

            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1626919729_c97c2f199d");
        }
    }

    /**
     * Checks only playlist identity, not the track or whether anything is playing.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Returns "" instead of null when there is no playlist or item, so callers can compare with
     * equals safely.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Shares the lazily found status view with showCacheStatus.
     */
    private void setStatusMessage(String messageText) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(messageText);
        }
    }

    /**
     * Does nothing until the cache service is bound.
     */
    private void updateCacheStatus(String uri) {
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(uri);
            showCacheStatus(status);
        }
    }

    /**
     * Hides the bar without changing its values.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Moves the seek bar and current time to the position saved in the cache for uri. A saved
     * value of 0 or less resets the bar to the start.
     */
    private void restoreDownloadProgress(String uri) {
        // Only acts while the cache service is bound.
        if (audioCacheService != null) {
            int seekPos = audioCacheService.getProgress(uri);
            if (seekPos > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(seekPos);
                    String caption = TimeFormatter.formatTime(seekPos);
                    setCurrentTime(caption);
                }
            } else if (getSeekBar() != null) {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
        }
    }

    /**
     * Reacts to downloader broadcasts for the shown track only.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    long progress = intent.getLongExtra("com.mivorio.dev805483.app912635.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev805483.app912635.extra.TOTAL_BYTES", 0);
                    // With a known total, both text and bar show the fraction; with a total of 0
                    // or less, only the byte count is shown and the bar is left as it is.
                    if (total > 0) {
                        String s = TimeFormatter.formatByteProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(s);
                        // Byte counts are longs, while ProgressBar takes ints, so both pass
                        // through toProgressValue.
                        showDownloadProgress(TimeFormatter.toProgressValue(progress), TimeFormatter.toProgressValue(total));
                    } else {
                        String s = TimeFormatter.formatByteCount(context, progress, context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(s);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    // Cancellation and errors end the download, so the progress bar is hidden in
                    // both cases.
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String error = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, error));
                    } else {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Visible when the service is bound, a track is loaded, the service holds this playlist and
     * the shown track is not the playlist's current one. The menu is invalidated only when
     * visibility changes.
     */
    private void updateGotoTrackItem() {
        if (gotoCurrentTrackItem != null) {
            boolean wasVisible = gotoCurrentTrackItem.isVisible();
            boolean isVisible = audioService != null &&
                    trackIndex != -1 &&
                    isPlaylistPlaying() &&
                    !isCurrentTrack();
            if (wasVisible != isVisible) {
                gotoCurrentTrackItem.setVisible(isVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Lazily finds and caches the total-time text view.
     */
    private void setTotalTime(String caption) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(caption);
        }
    }

    /**
     * Recomputes the three download-related items and invalidates the menu only if one of them
     * changed. Download shows for a remote, uncached, downloadable item; cancel shows while it is
     * downloading; delete shows for a remote, cached item.
     */
    private void updateMenuItems() {
        boolean invalidateMenu = false;
        if (audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean targetAvailable = item != null && item.isRemote() && !audioCacheService.isCached(uri);
            if (downloadItem != null) {
                boolean currentVisible = downloadItem.isVisible();
                boolean newVisible = targetAvailable && isDownloadable(uri);
                if (currentVisible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    invalidateMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean currentVisible = cancelDownloadItem.isVisible();
                boolean newVisible = targetAvailable && isDownloading(uri);
                if (currentVisible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    invalidateMenu = true;
                }
            }
            if (deleteItem != null) {
                boolean currentVisible = deleteItem.isVisible();
                boolean newVisible = item != null && item.isRemote() && audioCacheService.isCached(getCurrentUri());
                if (currentVisible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    invalidateMenu = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidateMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidateMenu = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidateMenu = true;
            }
        }
        if (invalidateMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Lazily finds and caches the current-time view that the blink timer toggles.
     */
    private void setCurrentTime(String caption) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(caption);
        }
    }

    /**
     * Reads the state from the service instead of a broadcast and applies the same mapping as
     * showPlaybackState. When the service is on another track, the play button is shown and
     * blinking stops.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            boolean sameTrack = isCurrentPlaying();
            updatePlayPauseButtons(audioService.isPlaying() && sameTrack);
            if (!sameTrack) {
                stopBlink();
                return;
            }
            AudioService.PlaybackState state = audioService.getState();
            CacheItem.CacheState desiredStatus;
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopBlink();
                desiredStatus = resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING);
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlink();
                desiredStatus = CacheItem.CacheState.PAUSED;
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                stopBlink();
                desiredStatus = resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED);
            } else {
                if (state == AudioService.PlaybackState.Preparing) {
                    stopBlink();
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            if (item.isRemote() && (audioCacheService == null || !audioCacheService.isCached(item.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
                return;
            }
            showCacheStatus(desiredStatus);
        }
    }

    /**
     * Resets both the seek bar and the time text to 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Does nothing while the timer is not set.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Makes the time text visible again, since a blink tick may have left it hidden; nothing
     * happens while the view has not been looked up.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies the service position to the seek bar for this track, then reposts itself every 1000
     * ms while playing. When paused it updates once and stops, and after onStop clears seekBar it
     * stops at the next run.
     */
    private Runnable positionUpdater = new Runnable() {
        public void run() {
            if (seekBar != null) {
                if (audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                    boolean currentAudio = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
                    if (currentAudio) {
                        int seekPos = audioService.getPosition();
                        if (seekPos > 0) {
                            seekBar.setProgress(seekPos);
                            String caption = TimeFormatter.formatTime(seekPos);
                            setCurrentTime(caption);
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Reacts to AudioService broadcasts: state, position, track changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev805483.app912635.extra.CURRENT_ITEM");

                // A state change applies to this screen only for player type 2, when the
                // playlist's current index is the shown track and the broadcast item matches it;
                // any other change resets the screen to not playing.
                boolean currentAudio = playerType == 2 &&
                        playlist != null &&
                        currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        currentItem.matches(playlist.getCurrentItem());
                if (!currentAudio) {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlink();
                    return;
                }

                // stateName must be present and name a PlaybackState constant exactly, or valueOf
                // throws.
                showPlaybackState(AudioService.PlaybackState.valueOf(stateName));
                // Playback starting can change whether the goto-current-track item should be
                // visible.
                if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
                    updateGotoTrackItem();
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");
                boolean currentFile = isCurrentFile(s);
                if (currentFile) {
                    // Moves the seek bar and also stores the position in the cache, so reopening
                    // this track resumes there.
                    int seekPos = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPos);
                        String caption = TimeFormatter.formatTime(seekPos);
                        setCurrentTime(caption);
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(s, seekPos);
                    }
                }
            }
            else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
                // Reloads the screen only for a different index. A missing extra gives -1, which
                // loadTrack ignores when the playlist has no item there.
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex) {
                    loadTrack(newTrackIndex);
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Each tick shows or hides the current-time text in turn; startBlink and stopBlink control the
     * timer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText == null) return;
            currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    });

    /**
     * finish() is called before the default back handling.
     */
    @Override
    public void onBackPressed() {
        finish();

        super.onBackPressed();
    }

    /**
     * Handles the numeric ids 11 to 19 that onCreateContextMenu adds; anything else goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent audioServiceIntent;
        switch (item.getItemId()) {
            case 11:
                if (playlist != null) {
                    AudioItem homePageAudioItem = playlist.getItem(trackIndex);
                    if (homePageAudioItem != null) {
                        // Builds a pending intent with a fresh notification id that leads back to
                        // this track. It is handed to the cache service so playback can start once
                        // the download finishes.
                        int notificationId = IdGenerator.nextId();
                        PendingIntent intent = Podcast_1626919729_c97c2f199d.buildPendingIntent(
                                Podcast_1626919729_c97c2f199d_Episode.this, playlist,
                                trackIndex,
                                homePageAudioItem.title, notificationId);

                        if (audioCacheService != null) {
                            audioCacheService.downloadWithOptions(getCurrentUri(), false, true, intent);
                        } else {
                            audioServiceIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            audioServiceIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentUri());
                            audioServiceIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                            audioServiceIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", intent);
                            startService(audioServiceIntent);
                        }

                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1626919729_c97c2f199d");
                    }
                }
                return true;
            case 12:
                // Download only, with autoplay off.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                } else {
                    audioServiceIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    audioServiceIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentUri());
                    audioServiceIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                    startService(audioServiceIntent);
                }
                return true;
            case 13:
                // Cancelling needs the bound service; otherwise the item does nothing.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case 14:
                // Streams regardless of the preferred play mode.
                playWithMode(PlayerType.STREAM);

                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1626919729_c97c2f199d");
                return true;
            case 15:
                playWithMode(playMode);

                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1626919729_c97c2f199d");
                return true;
            case 16:
                if (isCurrentPlaying()) {
                    pausePlayback();
                }
                return true;
            case 17:
                // Stops playback when the service holds this playlist, even if it is on another
                // track.
                if (isPlaylistPlaying()) {
                    audioServiceIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(audioServiceIntent);
                }
                return true;
            case 18:
                // Rewinds the service and clears the saved position of the playlist's current
                // item, which may differ from the shown one. The seek bar resets only when the
                // service is on this track.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null) {
                        if (isCurrentPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case 19:
                // Deletes through the bound service, or through a DELETE intent when not bound.
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentUri());
                } else {
                    audioServiceIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    audioServiceIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentUri());
                    startService(audioServiceIntent);
                }
                return true;
        }

        return super.onContextItemSelected(item);
    }

        /**
         * Builds the player controls, wires the buttons and their context menus, resolves the page
         * id, restores the track index and sets the tint. Playing and service binding start later
         * in onStart.
         */
        @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1626919729_c97c2f199d_activity_title);

        ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
        if (playerStub != null) {
            // The episode controls layout is put in place of the stub before any control is looked
            // up, since the buttons below live inside it.
            playerStub.setLayoutResource(R.layout.episode_controls);
            // The inflated root keeps the id from its own layout rather than
            // taking one from the stub.
            playerStub.setInflatedId(View.NO_ID);
            View inflated = playerStub.inflate();
            // Hides the stub area when inflation yields no view.
            if (inflated == null) {
                playerStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // A long press on play, pause or the container opens the context menu built in
            // onCreateContextMenu.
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

        if (pageId == -1) {
            pageId = AppUtils.getPageId(this, "com.mivorio.dev805483.app912635.Podcast_1626919729_c97c2f199d");
        }

        if (savedInstanceState != null) {
            // The restored index lets onStart reload the same track.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null) {
                if (trackIndex != -1) {
                    loadTrack(trackIndex);
                }
            }
        }
        if (playlist != null) {
            if (trackIndex == -1) {
                Intent intent = getIntent();
                if (intent != null) {
                    int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    playlist = Podcast_1626919729_c97c2f199d_PlaylistManager.getCurrentPlaylist();
                    loadTrack(newTrackIndex);
                }
            }
        }

        // Loads an ad into the content ad container.
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 equals 0xFFFFFFFF, so applyTintColor derives the tint from the toolbar theme.
        applyTintColor(-1);
    }

    @Override
    protected void setContentView() {
        // Sets the layout that the superclass shows for this screen.
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Builds the menu from the current cache and playback state. When the cache service or
     * playlist is missing, only the header is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            // Remote, uncached items get download, cancel, stream, pause and stop entries as their
            // state allows; local, bundled and cached items take the else branch with play, pause
            // and stop.
            if (audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(getCurrentUri())) {
                if (downloadEnabled) {
                    if (isDownloadable(getCurrentUri())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                }
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                boolean streamingVisible;
                String uri = getCurrentUri();
                if (audioCacheService == null) {
                    streamingVisible = false;
                } else {
                    CacheItem.CacheState cacheStatus = audioCacheService.getStatus(uri);
                    // Streaming is offered only when the item is not already streaming,
                    // downloading, downloaded, playing or paused.
                    streamingVisible = cacheStatus != CacheItem.CacheState.STREAMING &&
                            cacheStatus != CacheItem.CacheState.DOWNLOADING &&
                            cacheStatus != CacheItem.CacheState.DOWNLOADED &&
                            cacheStatus != CacheItem.CacheState.PLAYING &&
                            cacheStatus != CacheItem.CacheState.PAUSED;
                }
                if (streamingVisible) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                if (isCurrentPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // With no bound service, isCurrentPlaying is false, so play is offered and the
                // service is never dereferenced.
                if (audioService == null) {
                    if (!isCurrentPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isCurrentPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isCurrentPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind is offered once the seek bar has moved past 0.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete is offered for any cached file.
            if (audioCacheService.isCached(getCurrentUri())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Keeps references to the items whose visibility later changes, so updateMenuItems and
     * updateGotoTrackItem can toggle them without a new menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareItem) {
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

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Loads the ad into the content ad container again when the delayed load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops the blink timer so no more ticks touch the view after the screen is gone.
     */
    @Override
    public void onDestroy() {
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Reuses this screen for a new episode: the intent is stored, the manager's current playlist
     * is adopted when there is one, and a valid track index is loaded.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist p = Podcast_1626919729_c97c2f199d_PlaylistManager.getCurrentPlaylist();
            if (p != null) {
                playlist = p;
            }
            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1) {
                loadTrack(newTrackIndex);
            }
        }
    }

    /**
     * Handles the options menu; download, delete, stop and rewind behave like the matching context
     * menu items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.goto_current_track: {
                int message;
                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    // Jumps to the playlist's current track, or explains why there is none.
                    if (currentTrack != -1) {
                        loadTrack(currentTrack);
                    } else {
                        message = R.string.no_current_track;
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    message = R.string.error_no_playlist;
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                return true;
            }
            case R.id.share: {
                // Builds "title (artist, album, date) uri", leaving out missing parts. For
                // example, title T with only artist A gives "T (A) uri"; with nothing but the
                // title it gives "T uri". Without a playlist, the activity title is used.
                String subject = getTitle().toString();
                if (playlist != null) {
                    subject = "";
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        subject = item2.title;

                        String artist = item2.artist;
                        String album = item2.album;
                        String date = item2.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            subject += " (";
                            if (hasArtist) {
                                subject += artist;
                                if (hasAlbum) {
                                    subject += ", " + album;
                                }
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        subject += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                subject += album;
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        subject += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                // A date that cannot be parsed adds nothing, so a date-only item
                                // then ends up with empty parentheses.
                                Date d = DateParser.parse(date);
                                if (d != null) {
                                    subject += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            subject += ")";
                        }
                        subject += " ";
                        subject += item2.uri;
                    }
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
                startActivity(intent);
                return true;
            }
            case R.id.download: {
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                } else {
                    intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case R.id.cancel_download: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            }
            case R.id.delete: {
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentUri());
                } else {
                    intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            }
            // Stops the service when it holds this playlist.
            case R.id.stop: {
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.mivorio.dev805483.app912635.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            case R.id.rewind: {
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null) {
                        if (isCurrentPlaying()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Runs each time the menu is prepared and sets visibility directly from the current state.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                // Goto is shown when the service holds this playlist and its current track exists
                // and differs from the shown one.
                boolean visible = samePlaylist && currentIndex != -1 && currentIndex != trackIndex;
                gotoCurrentTrackItem.setVisible(visible);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // The cancel item here covers queued downloads as well as running ones.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean targetAvailable = audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(uri);
            if (downloadItem != null) {
                downloadItem.setVisible(targetAvailable && isDownloadable(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(targetAvailable && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioItem != null && audioItem.isRemote() && audioCacheService.isCached(getCurrentUri()));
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
    public void onResume() {
        super.onResume();
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker, with the "material" key, whether the parent screen may be
        // reached.
        return navigator.isAllowed(this, "material");
    }

    /**
     * Parent screen class names come from a string array resource.
     */
    @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored so onCreate can restore the same track after recreation.
        outState.putInt("Track", trackIndex);
    }


    @Override
    public void onStart() {
        // Takes the playlist from the manager, loads the saved or requested track, reads the play
        // mode, binds both services, registers the receivers and refreshes the seek bar.
        super.onStart();

        if (playlist == null) {
            playlist = Podcast_1626919729_c97c2f199d_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                // A restored or earlier index takes priority over the intent's TRACK_INDEX extra.
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newTrackIndex != -1) {
                        loadTrack(newTrackIndex);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getPlayMode(this);

        // AudioService is only bound here, not started; startAndBindService starts it when the
        // user plays.
        if (!audioServiceConnected && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound) {
            if (audioCacheService != null) {
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast_1626919729_c97c2f199d_cache.dat");
            }
        }

        // Each receiver is registered once and set to null in onStop, so every onStart registers a
        // fresh one.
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
        if (fileDownloadReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloadReceiver = new FileDownloaderReceiver();
            if (fileDownloadReceiver != null) {
                broadcastManager.registerReceiver(fileDownloadReceiver, filter);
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
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Called last so it sees whatever track and service state is already known.
        updateSeekBar();
    }

    /**
     * Finds the seek bar again each time, because onStop clears it. Nothing is updated while the
     * audio service is not bound.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null) {
                boolean playlistsEqual = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                boolean currentAudio = playlistsEqual && audioService.currentIndex == trackIndex;
                // When the prepared service is on this track, the live position and duration are
                // shown, and the position updater starts while playing.
                if (audioService.isPrepared() && currentAudio) {
                    seekBar.setMax(audioService.getDuration());

                    int seekPos = audioService.getPosition();
                    if (seekPos > 0) {
                        seekBar.setProgress(seekPos);
                        String caption = TimeFormatter.formatTime(seekPos);
                        setCurrentTime(caption);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int total = audioService.getDuration();
                    if (total > 0) {
                        setTotalTime(TimeFormatter.formatTime(total));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    AudioItem audioItem = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                    }
                    // Otherwise the position saved in the cache is shown, or 0 when there is none.
                    if (audioCacheService != null && audioItem != null) {
                        int seekPos = audioCacheService.getProgress(audioItem.uri);
                        if (seekPos > 0) {
                            seekBar.setProgress(seekPos);
                            String caption = TimeFormatter.formatTime(seekPos);
                            setCurrentTime(caption);
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    } else {
                        seekBar.setProgress(0);
                    }
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act. The service seeks only when it is on this track,
                        // but the time text and the saved progress update in either case.
                        if (fromUser) {
                            if (audioService != null) {
                                boolean currentAudio = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
                                if (currentAudio) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.formatTime(progress));

                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(getCurrentUri(), progress);
                                }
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

                // currentAudio is false when the playlists differ, so the play button is shown for
                // other tracks.
                updatePlayPauseButtons(audioService.isPlaying() && currentAudio);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves the cache before the service reference is cleared below.
        AudioCacheService.saveCache(this, audioCacheService);
        // Unbinding resets the request flags, so the next onStart binds again.
        if (audioServiceConnected) {
            unbindService(audioConnection);
            audioServiceConnected = false;
            serviceBindRequested = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        // Unregisters each receiver and nulls it so onStart registers a new one.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloadReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloadReceiver);
            fileDownloadReceiver = null;
        }
        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Forgets the cached views so later lookups find them again.
        statusText = null;
        seekBar = null;
    }
}
