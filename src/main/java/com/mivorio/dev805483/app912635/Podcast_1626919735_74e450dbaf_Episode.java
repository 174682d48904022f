/*
 * Shows one podcast episode from a shared playlist: its title, relative date, description and "x
 * of y" position, with a seek bar, play/pause buttons and a status line. Play, pause, stream,
 * download, delete, rewind and share are offered through the buttons, a context menu and the
 * options menu. In onStart it binds to AudioService for playback and to AudioCacheService for
 * downloads and saved positions, and it releases both in onStop. The two ServiceConnection
 * callbacks reconcile this screen's playlist with the one the audio service already holds. Three
 * local broadcast receivers and a one-second progress runnable keep the seek bar, buttons, status
 * text and menu items in step with the services. The fields playlist and trackIndex are the shared
 * state that nearly every helper reads to decide whether the shown episode is the one the service
 * is playing.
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
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev805483.app912635.AudioService.PlaybackState;

import java.util.Date;

public class Podcast_1626919735_74e450dbaf_Episode extends MivorioActivity {

    /**
     * Static and never reassigned here, so it is always true; it still gates the download items in
     * the context menu and the options menu.
     */
    private static boolean downloadEnabled = true;
    /**
     * A single checker shared by every instance; isParentReachable passes it this activity and the
     * "material" key.
     */
    private final static ParentChecker parentReachability = new ParentChecker();
    /**
     * Stays -1 until onCreate resolves it from the podcast's class name. showTrack uses it to
     * build the analytics category label.
     */
    int podcastId = -1;
    private Playlist playlist;
    /**
     * Index into playlist of the episode on screen, or -1 when none is shown. It is saved under
     * the "Track" key and compared against the audio service's currentIndex to tell whether this
     * episode is the one playing.
     */
    private int trackIndex = -1;
    private boolean shareEnabled = true;
    /**
     * Player type used by the play button and the "Default" context item. onStart overwrites it
     * from PodcastPreferences on every start.
     */
    private PlayerType playMode = PlayerType.STREAM;
    private final Handler handler = new Handler();
    /**
     * Tint for the buttons and the time and status texts. applyAccentColor replaces it with the
     * theme colour or with a colour passed in.
     */
    private int accentColor = 0xdfffffff;
    private int toolbarColor = 0;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ProgressBar downloadProgress;
    private ImageButton playButton;
    /**
     * Created once and reused. updatePlayPauseButtons attaches either this listener or
     * pauseClickListener to the buttons container, depending on whether the shown track is
     * playing.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private ImageButton pauseButton;
    private PauseClickListener pauseClickListener = new PauseClickListener();
    private View buttonsView;
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Runs after bindService succeeds. It stores the service and refreshes the seek bar, then
     * settles which playlist both sides use. If this screen has a playlist, it either adopts the
     * service's equal copy or hands its own playlist to an idle service. If it has none, it adopts
     * the service's playlist when that playlist belongs to this activity class.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.service.get();
            // The binder holds the service through a reference that can be empty. In that case the
            // screen stays unbound, and the playback helpers skip their work.
            if (audioService == null) return;
            audioServiceBound = true;
            refreshPlaybackUi();
            if (playlist != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // Taking the service's own instance means the current index and playback state
                    // read later are the same object the service updates, not a stale copy.
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                    } else {
                        // A different playlist is handed over only when the service is not
                        // preparing, playing or paused. Another playlist's playback is therefore
                        // never replaced just by opening this screen.
                        if ((serviceList.playbackState != PlaybackState.Preparing) &&
                                (serviceList.playbackState != PlaybackState.Playing) &&
                                (serviceList.playbackState != PlaybackState.Paused)) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    // The service has no playlist, or an empty one, so it takes this screen's
                    // playlist along with the same player type value 2 that the receivers filter
                    // on.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Playlist ownership may have changed, so the options menu is rebuilt to recompute
                // "go to current track" and the download items.
                supportInvalidateOptionsMenu();
                if (audioService != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    // When the shown track is the playlist's current one and the service is paused
                    // on that same track, the time text starts blinking to mark the pause.
                    if ((currentIndex == trackIndex) && (audioService.state == PlaybackState.Paused)) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            if (currentItem.isSameTrack(audioService.getCurrentItem())) {
                                startBlink();
                            }
                        }
                    }
                }
            } else {
                // Check to see if the service is playing a playlist from this category
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList != null) && (serviceList.size() > 0)) {
                    if (audioService.getPlayerType() == 2) {
                        String activityClass = Podcast_1626919735_74e450dbaf_Episode.this.getClass().getName();
                        // Matches either the exact target class name stored on the service's
                        // playlist or a keyword contained in this activity's class name. On a
                        // match, the playlist is adopted and its current track is shown.
                        if (activityClass.equals(serviceList.targetClassName) || activityClass.contains(serviceList.classNameKeyword)) {
                            playlist = serviceList;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Only called when the service process dies unexpectedly. Clearing the fields makes the
        // helpers that check audioService skip their work until a rebind.
        public void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
            audioService = null;
        }
    };
    /**
     * Set as soon as bindService is called and cleared in onStop. It stops onStart and
     * startAudioService from binding a second time while the first connection callback is still
     * pending.
     */
    private boolean audioBindRequested;
    private boolean audioServiceBound;
    private AudioService audioService;
    /**
     * When the cache service connects, it loads the cache data files, then shows the shown
     * episode's download status and saved position and updates the menu items.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.service.get();
            cacheBound = true;
            if (cacheService != null) {
                // The shared cache file is selected first, then this podcast's own cache file is
                // merged into it. This order matches the reload in onStart.
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadAndMerge("Podcast_1626919735_74e450dbaf_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);
                        // True only when the service holds this same playlist and sits on the
                        // shown index.
                        boolean matches = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentIndex == trackIndex);
                        // Only restore the cache progress if this track is not the one currently playing
                        if (!matches) {
                            // For the track that is playing, refreshPlaybackUi and the position
                            // broadcasts already drive the seek bar. Restoring the stored progress
                            // here would move it back to an older position.
                            restoreCacheProgress(item.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheService = null;
        }

    };
    /**
     * cacheBound becomes true in the connection callback. cacheBindRequested becomes true as soon
     * as the bind is issued. onStop clears both.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each tick shows or hides the current-time text and then flips blinkVisible. Starting from
     * false, the first tick hides the text, the second shows it, and so on. stopBlink forces the
     * text visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible;
    /**
     * Moves the seek bar to the service's position and reposts itself every 1000 ms while the
     * service is playing. The chain ends once playback pauses or stops, or once onStop clears the
     * seekBar field.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (seekBar != null) {
                if (audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                    boolean samePlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                    // Runs while any track plays, but it only moves the bar when the service's
                    // current index is the shown track. Browsing to another episode therefore
                    // leaves that episode's bar alone.
                    boolean matches = samePlaylist && (audioService.currentIndex == trackIndex);
                    if (matches) {
                        int pos = audioService.getPosition();
                        // A zero or negative position shows 0:00 rather than a formatted value.
                        if (pos > 0) {
                            seekBar.setProgress(pos);
                            setCurrentTime(TimeFormatter.formatTime(pos));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }

    };

    /**
     * Looks up the view lazily because onStop clears the field. Callers must still null-check the
     * result, since the layout may lack the view.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Prefers the cache's own state for the URL and falls back only when the cache reports NONE or
     * is not bound. For example, a DOWNLOADED file with the fallback PLAYING yields DOWNLOADED,
     * while an unknown URL yields PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(String url, CacheItem.CacheState fallback) {
        CacheItem.CacheState status = cacheService != null ? cacheService.getStatus(url) : CacheItem.CacheState.NONE;
        return status != CacheItem.CacheState.NONE ? status : fallback;
    }

    /**
     * A value of -1 means "use the theme". The toolbar theme attribute is resolved and its colour
     * becomes the accent, and if the attribute is missing the previous accentColor is kept. Any
     * other value is used as the accent directly. The accent is then applied as an SRC_IN tint on
     * the play and pause images and as the text colour of the time, status, track and date texts.
     */
    private void applyAccentColor(final int grey) {
        if (grey == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                int value = ThemeUtils.getThemeValue(this, themeId);
                accentColor = ThemeUtils.getColorFromValue(value);
            }
        } else {
            accentColor = grey;
        }
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null)
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView) findViewById(R.id.pause);
        if (image != null)
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView text = (TextView) findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(accentColor);
        text = (TextView) findViewById(R.id.status_text);
        if (text != null)
            text.setTextColor(accentColor);
        text = (TextView) findViewById(R.id.time_total);
        if (text != null)
            text.setTextColor(accentColor);
        text = (TextView) findViewById(R.id.track_text);
        if (text != null)
            text.setTextColor(accentColor);
        text = (TextView) findViewById(R.id.date_text);
        if (text != null)
            text.setTextColor(accentColor);
    }

    /**
     * startService keeps the audio service running after this screen unbinds, and the bind gives
     * direct access for position and state queries. If the service is already bound, only the seek
     * bar and buttons are refreshed.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * Skips ids that are already in the menu, so building the context menu twice never duplicates
     * an entry. New items go in group 0 with order 0.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleResource) {
        MenuItem item = menu.findItem(itemId);
        if (item == null) {
            item = menu.add(0, itemId, 0, titleResource);
        }
    }

    /**
     * STOPPED and READY clear the status line. Every other state shows its own display text.
     */
    private void showCacheStatus(CacheItem.CacheState state) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            if ((state == CacheItem.CacheState.STOPPED) || (state == CacheItem.CacheState.READY))
                statusText.setText("");
            else
                statusText.setText(state.getDisplayText(this));
        }
    }

    /**
     * Chooses between three paths. Local, fully downloaded or live items are sent straight to the
     * audio service. Downloadable items play from the cache when a file is cached, stream when the
     * type is STREAM, and otherwise start a download. An item that fits none of these paths, or an
     * index the playlist rejects, does nothing.
     */
    private void playTrack(PlayerType type) {
        if ((playlist == null) || !playlist.isValidIndex(trackIndex))
            return;

        // The playlist is handed to the service first so that the TRACK_INDEX extra sent next
        // refers to this playlist. Auto-start makes the service begin playing once the track is
        // prepared.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoStart(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) return;

        // Local or fully downloaded items and live streams play directly and do not need the cache
        // service.
        if (item.isLocal() || item.isCompleted() || item.isLive()) {
            // Just play it
            Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
            // The seek bar progress (milliseconds, since showTrack sets max to duration × 1000)
            // becomes the start position. It is also stored in the cache, so a later visit
            // restores the same point.
            final int seekTo = getSeekPosition();
            intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", seekTo);
            if (cacheService != null)
                cacheService.setProgress2(item.uri, seekTo);
            showCacheStatus(CacheItem.CacheState.PLAYING);
            startAudioService(intent);
            return;
        }

        if (!item.isLive() && item.isDownloadable()) {
            // If we have not already been handled by the isCompleted case above,
            // then we can make a decision about playing local vs. just streaming the file
            if (cacheService == null) {
                // Without the cache service, the screen cannot tell whether a local copy exists,
                // so it reports the error and does not play.
                Toast.makeText(this, R.string.error_unable_to_access_cache,
                        Toast.LENGTH_LONG).show();
                return;
            }
            if (cacheService.hasCachedFile(item.uri)) {
                Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
                final int seekTo = getSeekPosition();
                intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", seekTo);
                cacheService.setProgress2(item.uri, seekTo);
                // Normally labelled PLAYING. It says STREAMING only when the service is already on
                // this file and still streaming it.
                CacheItem.CacheState newState = (audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                showCacheStatus(newState);
                startAudioService(intent);
            } else if (type == PlayerType.STREAM) {
                Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
                final int seekTo = getSeekPosition();
                intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", seekTo);
                cacheService.setProgress2(item.uri, seekTo);
                // Labelled STREAMING unless the service is already playing this same file from
                // local storage.
                CacheItem.CacheState newState = (audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocal() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING;
                showCacheStatus(newState);
                startAudioService(intent);
            } else {
                // Not streaming: download the file
                if (canDownload(item.uri)) {
                    String url = item.uri;
                    if ((url != null) && (url.length() > 0)) {
                        if (NetworkState.isAvailable()) {
                            cacheService.setProgress2(item.uri, getSeekPosition());
                            // The second argument is true here, while the Download menu actions
                            // pass false. A false return means the cache service did not queue the
                            // URL.
                            boolean queued = cacheService.download(url, true);
                            if (!queued) {
                                Toast.makeText(this, R.string.error_unable_to_start_download,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else
                            Toast.makeText(this, R.string.error_external_storage_not_available,
                                    Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * When playing, the pause button is shown, the play button is hidden, and a tap on the
     * container pauses. Otherwise the play button is shown and a tap starts playback.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns false when the cache is not bound. Any state other than queued, downloading,
     * downloaded or playing permits a new download, including NONE, ERROR and CANCELLED.
     */
    private boolean canDownload(String url) {
        if (cacheService == null) return false;

        CacheItem.CacheState state = cacheService.getStatus(url);
        return (state != CacheItem.CacheState.QUEUED) &&
                (state != CacheItem.CacheState.DOWNLOADING) &&
                (state != CacheItem.CacheState.DOWNLOADED) &&
                (state != CacheItem.CacheState.PLAYING);
    }

    /**
     * Fills the screen for one playlist index. When the playlist or the item at that index is
     * missing, it returns before touching trackIndex, so the previous episode stays shown. After
     * the text fields, it restores cache status and saved progress, sets the seek range, and
     * refreshes menus and play state.
     */
    private void showTrack(int track) {
        if (playlist == null) return;

        AudioItem item = playlist.getItem(track);
        if (item == null) return;

        trackIndex = track;
        String title = item.title;
        String desc = item.description;
        String date = item.date;
        String dateString = "";
        // Parsed dates are shown relative to now, at minute resolution, with abbreviated months.
        // If the date cannot be parsed, the raw string is shown; an empty date hides the date
        // line.
        if ((date != null) && (date.length() > 0)) {
            // Try to parse the date string
            Date datePart = DateParser.parse(date);
            Date now = new Date();

            if (datePart != null) {
                dateString = DateUtils.getRelativeTimeSpanString(datePart.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
            } else
                dateString = item.date;
        }
        TextView text = (TextView) findViewById(R.id.title_text);
        if (text != null)
            text.setText(title);
        text = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // Positions are 1-based. Index 0 in a 12-item playlist is shown with the arguments 1
            // and 12 to the x_of_y format.
            String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (text != null) {
                text.setText(trackText);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }
        text = (TextView) findViewById(R.id.date_text);
        if ((dateString != null) && (dateString.length() > 0)) {
            if (text != null) {
                text.setText(dateString);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }
        text = (TextView) findViewById(R.id.description_text);
        if (text != null)
            text.setText(desc == null ? getString(R.string.no_description) : desc);
        TextView label = (TextView) findViewById(R.id.artist_heading);
        View view = findViewById(R.id.artist_line);
        text = (TextView) findViewById(R.id.artist_text);
        String artist = "";
        if (artist.length() > 0) {
            if (label != null)
                label.setVisibility(View.VISIBLE);
            if (view != null)
                view.setVisibility(View.VISIBLE);
            if (text != null) {
                text.setText(artist);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (label != null)
                label.setVisibility(View.GONE);
            if (view != null)
                view.setVisibility(View.GONE);
            if (text != null)
                text.setVisibility(View.GONE);
        }
        // The cache status and download bar are refreshed for the new URL. The bar is hidden
        // unless this item is the one currently downloading, so progress from another episode
        // never remains on screen.
        updateCacheStatus(item.uri);
        // If we are not downloading this item, the download progress is hidden
        if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING)
            hideDownloadProgress();
        restoreCacheProgress(item.uri);
        int duration = item.durationSeconds;
        // Only a positive duration sets the total time and the seek range. For 90 seconds, the max
        // becomes 90000, in the same millisecond units the stored progress uses.
        if (duration > 0) {
            setTotalTime(TimeFormatter.formatDuration(duration));
            if (getSeekBar() != null)
                seekBar.setMax(duration * 1000);
        }
        updateGotoItem();
        updateMenuItems();
        syncPlaybackState();
        getActivityTitleForAnalytics();
        Analytics.sendEvent("Podcast (" + AppUtils.getPodcastName(this, podcastId) + ")", "Show Track", title);
    }

    /**
     * True when the service holds the same playlist as this screen, whatever track it is on. Stop
     * and rewind require this condition.
     */
    private boolean isPlaylistActive() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isDownloading(String url) {
        if (cacheService == null) return false;
        return (cacheService.getStatus(url) == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Compares against the playlist's own current index, not the service's index.
     */
    private boolean isCurrentTrack() {
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * Returns false when the cache is not bound. Both states count, so the cancel action appears
     * as soon as a download is queued.
     */
    private boolean isQueuedOrDownloading(String url) {
        if (cacheService == null) return false;
        CacheItem.CacheState state = cacheService.getStatus(url);
        return (state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * True only when the service holds this playlist and its current index is the shown track.
     * Pause, the progress display and the blink depend on this check.
     */
    private boolean isPlayingCurrentTrack() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentIndex == trackIndex);
    }

    /**
     * Empty or null URLs never match. This matters because getCurrentUrl returns an empty string
     * when no item is shown.
     */
    private boolean isCurrentFile(String url) {
        return (url != null) && (url.length() > 0) && url.equals(getCurrentUrl());
    }

    private CacheItem.CacheState getCacheState(String url) {
        if (cacheService != null)
            return cacheService.getStatus(url);
        return CacheItem.CacheState.NONE;
    }

    /**
     * Acts only when the service is on the shown track. The cache entry is marked PAUSED before
     * the PAUSE intent is sent, so the stored status does not wait for the service's broadcast.
     */
    private void pausePlayback() {
        boolean matches = (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentIndex == trackIndex);
        if (matches) {
            if (cacheService != null)
                cacheService.setStatus(getCurrentUrl(), CacheItem.CacheState.PAUSED);
            startService(new Intent("com.mivorio.dev805483.app912635.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    /**
     * Returns 0 when the seek bar is missing, so playback then starts at the beginning.
     */
    private int getSeekPosition() {
        int seekTo = 0;
        if (getSeekBar() != null)
            seekTo = seekBar.getProgress();
        return seekTo;
    }

    private void showStatus(String message) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(message);
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex. Callers treat an
     * empty string as "no current file".
     */
    private String getCurrentUrl() {
        String url = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                url = item.uri;
        }
        return url;
    }

    private void updateCacheStatus(String url) {
        if (cacheService != null)
            showCacheStatus(cacheService.getStatus(url));
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * A positive stored position moves the seek bar; zero resets it to the start.
     */
    private void restoreCacheProgress(String url) {
        // Does nothing until the cache service is bound. The seek bar is then set again from
        // cacheConnection.
        if (cacheService != null) {
            int position = cacheService.getProgress(url);
            if (position > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
            } else if (getSeekBar() != null) {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
        }
    }

    /**
     * The item is shown only when the service holds this playlist, a track is shown, and the shown
     * track is not the playlist's current one. The menu is rebuilt only when visibility actually
     * changes.
     */
    private void updateGotoItem() {
        if (gotoCurrentTrackItem != null) {
            boolean oldVisible = gotoCurrentTrackItem.isVisible();
            boolean newVisible = (audioService != null) && (trackIndex != -1) && isPlaylistActive() && !isCurrentTrack();
            if (oldVisible != newVisible) {
                gotoCurrentTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(text);
    }

    /**
     * Download is offered for a downloadable, uncached item that canDownload allows. Cancel is
     * offered while it downloads. Delete is offered once a cached file exists. For a cached file,
     * download and cancel are hidden and delete is shown. Changes are collected and the menu is
     * rebuilt at most once.
     */
    private void updateMenuItems() {
        if ((cacheService != null) && (playlist != null)) {
            String trackUrl = getCurrentUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = (item != null) && item.isDownloadable() && !cacheService.hasCachedFile(trackUrl);
            boolean invalidate = false;
            if (downloadItem != null) {
                boolean oldVisible = downloadItem.isVisible();
                boolean visible = downloadable && canDownload(trackUrl);
                if (oldVisible != visible) {
                    downloadItem.setVisible(visible);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean oldVisible = cancelDownloadItem.isVisible();
                boolean visible = downloadable && isDownloading(trackUrl);
                if (oldVisible != visible) {
                    cancelDownloadItem.setVisible(visible);
                    invalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean oldVisible = deleteItem.isVisible();
                boolean visible = (item != null) && item.isDownloadable() && cacheService.hasCachedFile(getCurrentUrl());
                if (oldVisible != visible) {
                    deleteItem.setVisible(visible);
                    invalidate = true;
                }
            }
            if (invalidate)
                supportInvalidateOptionsMenu();
        } else {
            boolean invalidate = false;
            if ((downloadItem != null) && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidate = true;
            }
            if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if ((deleteItem != null) && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidate = true;
            }
            if (invalidate)
                supportInvalidateOptionsMenu();
        }
    }

    /**
     * Looks the view up lazily, like the other text setters. The field is also the one the blink
     * timer toggles.
     */
    private void setCurrentTime(String text) {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(text);
    }

    /**
     * Brings buttons, blink and status in line with the service's current state. It shares the
     * state rules with the STATE_CHANGED handler. When the service is on another track, it shows
     * the play button, stops blinking, and leaves the status text as it is.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            boolean sameTrack = isPlayingCurrentTrack();
            updatePlayPauseButtons(audioService.isPlaying() && sameTrack);
            if (!sameTrack) {
                stopBlink();
                return;
            }
            PlaybackState state = audioService.getPlaybackState();
            CacheItem.CacheState newState;
            if (state == PlaybackState.Playing) {
                refreshPlaybackUi();
                stopBlink();
                // While playing, the status prefers the cache's state for this URL (for example
                // DOWNLOADED) over a plain PLAYING label.
                newState = resolveCacheState(getCurrentUrl(), CacheItem.CacheState.PLAYING);
                showCacheStatus(newState);
            } else if (state == PlaybackState.Paused) {
                startBlink();
                newState = CacheItem.CacheState.PAUSED;
                showCacheStatus(newState);
            } else if (state == PlaybackState.Stopped) {
                resetProgress();
                stopBlink();
                newState = resolveCacheState(getCurrentUrl(), CacheItem.CacheState.STOPPED);
                showCacheStatus(newState);
            } else if (state == PlaybackState.Preparing) {
                stopBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // The buffering text appears only for downloadable items without a cached
                        // file. Local, live and cached items prepare without it.
                        if (item.isDownloadable() && ((cacheService == null) || !cacheService.hasCachedFile(item.uri)))
                            showStatus(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Does not clear the stored cache progress; only the seek bar and the time text go back to
     * zero.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Always looks the seek bar up again, because onStop nulls the field. When the service has
     * media for the shown track, the bar mirrors the service and the one-second updater starts.
     * Otherwise the bar shows the cache's saved position for the item. It then installs a fresh
     * seek listener and sets the play/pause buttons.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean samePlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean matches = samePlaylist && (audioService.currentIndex == trackIndex);
            if (audioService.hasMedia() && matches) {
                // The service's duration sets the range here, replacing the duration × 1000 range
                // set by showTrack, so position and max share the service's scale.
                seekBar.setMax(audioService.getDuration());
                int currentPos = audioService.getPosition();
                if (currentPos > 0) {
                    seekBar.setProgress(currentPos);
                    setCurrentTime(TimeFormatter.formatTime(currentPos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int totalTime = audioService.getDuration();
                setTotalTime(totalTime > 0 ? TimeFormatter.formatTime(totalTime) : "0:00");
                // The updater is posted only while playing. Pausing lets the chain end after its
                // next run.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            } else {
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                if ((cacheService != null) && (item != null)) {
                    int currentPos = cacheService.getProgress(item.uri);
                    if (currentPos > 0) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.formatTime(currentPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // Without the cache or an item, the bar goes to 0 but the time text keeps its
                    // old value.
                    seekBar.setProgress(0);
                }
            }
            // A new listener replaces the previous one on each refresh, so only one seek handler
            // is ever active.
            seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

                // Reacts only to user drags. It seeks the service only when the service is on the
                // shown track, but always updates the time text and stores the position. A later
                // playTrack therefore starts from the dragged point.
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean samePlaylist = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean matches = samePlaylist && (audioService.currentIndex == trackIndex);
                        if (matches)
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        if (cacheService != null)
                            cacheService.setProgress2(getCurrentUrl(), progress);
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // The pause button shows only when the service is playing and is on the shown track.
            updatePlayPauseButtons(!audioService.isPlaying() || !matches ? false : true);
        }
    }

    private void startBlink() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Also needs the time view, so that the text is never left hidden. If the view has not been
     * looked up yet, the timer keeps running.
     */
    private void stopBlink() {
        if ((blinkTimer != null) && (currentTimeText != null)) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the controls, wires the buttons and their context menus, resolves the podcast
        // id, and reads the saved track index. It then loads the content ad and applies the theme
        // accent colour.
        super.onCreate(savedInstanceState);

        // Create the broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1626919735_74e450dbaf_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of giving it
            // the stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu(buttonsView);
        // The id is looked up by this podcast's fully qualified class name through AppUtils.
        if (podcastId == -1)
            podcastId = AppUtils.getIdForName(this, "com.mivorio.dev805483.app912635.Podcast_1626919735_74e450dbaf");
        if (savedInstanceState != null) {
            // Missing keys give 0. The playlist field is still null at this point, so showing the
            // track is left to onStart, which reads trackIndex.
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1))
                showTrack(trackIndex);
        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int newTrack = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1626919735_74e450dbaf_PlaylistManager.getCurrentPlaylist();
                showTrack(newTrack);
            }
        }
        /* Load content ad placeholder */
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        applyAccentColor(-1);
    }

    /**
     * Returns the activity title string, which the base class can use as an analytics label.
     */
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1626919735_74e450dbaf_activity_title);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Delegates to the shared ParentChecker with the "material" key.
     */
    protected boolean isParentReachable() {
        final String extra = "material";
        return parentReachability.isReachable(this, extra);
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Supplies the episode layout. It must contain the music_controls stub that onCreate
        // inflates.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenuInfo menuInfo) {
        // Built only when both the cache service and a playlist exist; otherwise just the header
        // is shown. Downloadable, uncached items get download, cancel, stream, pause and stop
        // entries as their states allow. Other items get play, pause and stop. All items can get
        // rewind and delete.
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if ((cacheService != null) && (playlist != null)) {
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = (item != null) && item.isDownloadable() && !cacheService.hasCachedFile(getCurrentUrl());
            if (downloadable) {
                // Download & Play (11) and Download (12) appear only while canDownload allows a
                // new download. Cancel (13) appears while the URL is queued or downloading.
                if (downloadEnabled && canDownload(getCurrentUrl())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUrl()))
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                boolean streamVisible = false;
                String currentUrl = getCurrentUrl();
                CacheItem.CacheState state;
                if (cacheService != null) {
                    state = cacheService.getStatus(currentUrl);
                    // Stream is hidden while the file is already streaming, downloading,
                    // downloaded, playing or paused. In every other state, including NONE and
                    // ERROR, it is offered.
                    streamVisible =
                            (state != CacheItem.CacheState.STREAMING) &&
                                    (state != CacheItem.CacheState.DOWNLOADING) &&
                                    (state != CacheItem.CacheState.DOWNLOADED) &&
                                    (state != CacheItem.CacheState.PLAYING) &&
                                    (state != CacheItem.CacheState.PAUSED);
                }
                if (streamVisible)
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                if (isPlayingCurrentTrack() && audioService.isPlaying())
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            } else {
                // isPlayingCurrentTrack is false when the service is missing, so the first operand
                // short-circuits and the service is not read. Play is then always offered.
                if (audioService == null) {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                } else {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    if (isPlayingCurrentTrack() && audioService.isPlaying())
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Rewind is offered whenever the seek bar shows a position past 0, even when the
            // service is not on this track.
            int pos = seekBar != null ? seekBar.getProgress() : 0;
            if (pos > 0)
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            // Delete is offered for any cached file, whether or not the item counts as
            // downloadable.
            if (cacheService.hasCachedFile(getCurrentUrl()))
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        PlayerType type;
        // The ids match those set in onCreateContextMenu: 11 download and play, 12 download, 13
        // cancel, 14 stream, 15 default play, 16 pause, 17 stop, 18 rewind, 19 delete.
        switch (item.getItemId()) {
            case 14:  // Stream
                type = PlayerType.STREAM;
                playTrack(type);
                getActivityTitleForAnalytics();
                Analytics.sendEvent("Podcast Episode", "Play", "Podcast_1626919735_74e450dbaf");
                return true;
            case 15:  // Default
                // The default play uses the player type read from preferences in onStart.
                type = playMode;
                playTrack(type);
                getActivityTitleForAnalytics();
                Analytics.sendEvent("Podcast Episode", "Play", "Podcast_1626919735_74e450dbaf");
                return true;
            case 12:  // Download
                // Uses the bound cache service directly when possible. Otherwise a DOWNLOAD intent
                // carrying the URL and AUTOPLAY false starts the cache service to do the same
                // work.
                if (cacheService != null) {
                    cacheService.download(getCurrentUrl(), false);
                } else {
                    intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    String fromUri = getCurrentUrl();
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 11:  // Download & play
                if ((playlist != null)) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A fresh id from IdGenerator is passed when building the pending intent
                        // that later plays this track. The cache service fires it once the
                        // download finishes.
                        int id = IdGenerator.next();
                        PendingIntent playIntent = Podcast_1626919735_74e450dbaf.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, id);
                        if (cacheService != null) {
                            cacheService.download(getCurrentUrl(), false, true, playIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            String fromUri = getCurrentUrl();
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", fromUri);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                        Analytics.sendEvent("Podcast Episode", "Play", "Podcast_1626919735_74e450dbaf");
                    }
                }
                return true;
            case 13:  // Cancel download
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            case 16:  // Pause
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case 17:  // Stop
                if (isPlaylistActive()) {
                    // Sent only when the service holds this playlist. Stop acts on whatever track
                    // it is playing.
                    intent = new Intent("com.mivorio.dev805483.app912635.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:  // Rewind
                if (isPlaylistActive()) {
                    // The service seeks to 0 and the stored progress of the playlist's current
                    // item is reset. The seek bar is moved only when that item is also the shown
                    // one.
                    audioService.seekTo(0);
                    if ((cacheService != null) && (playlist != null)) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null)
                            cacheService.setProgress2(audioItem.uri, 0);
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case 19:  // Delete
                if (cacheService != null) {
                    cacheService.deleteFile(getCurrentUrl());
                } else {
                    intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    String fromUri = getCurrentUrl();
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", fromUri);
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Keeps references to the goto, download, cancel and delete items so the update helpers can
     * toggle them without a menu lookup. The share item is removed when sharing is off.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // Always show the share item as a toolbar action
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The base class takes the inflater and the menu and returns the final result.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Recomputed on every menu rebuild. "Go to current track" shows when the service holds
        // this playlist, which has a current index other than the shown one.
        if (gotoCurrentTrackItem != null) {
            if ((playlist != null) && (audioService != null)) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int current = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(samePlaylist && (current != -1) && (current != trackIndex));
            } else
                gotoCurrentTrackItem.setVisible(false);
        }
        if (downloadEnabled && (cacheService != null) && (playlist != null)) {
            String trackUrl = getCurrentUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = (item != null) && item.isDownloadable() && !cacheService.hasCachedFile(trackUrl);
            if (downloadItem != null)
                downloadItem.setVisible(downloadable && canDownload(trackUrl));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(trackUrl));
            if (deleteItem != null)
                deleteItem.setVisible((item != null) && item.isDownloadable() && cacheService.hasCachedFile(getCurrentUrl()));
        } else {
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
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.stop:
                if (isPlaylistActive())
                    startService(new Intent("com.mivorio.dev805483.app912635.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                return true;
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if ((cacheService != null) && (playlist != null)) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            cacheService.setProgress2(currentItem.uri, 0);
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case R.id.download:
                if (cacheService != null) {
                    cacheService.download(getCurrentUrl(), false);
                } else {
                    intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteFile(getCurrentUrl());
                } else {
                    intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }
                return true;
            case R.id.goto_current_track:
                // Jumps to the playlist's current index. A toast tells the user when there is no
                // playlist or no current track.
                int currentTrack = -1;
                if (playlist != null) {
                    currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                    } else {
                        Toast.makeText(this, R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.share:
                // The shared text defaults to the activity title. With an item, it becomes the
                // title, an optional parenthesised list of artist, album and parsed date, then the
                // URI. For example, a title of "Ep 5" with artist "A" and no album or date gives
                // "Ep 5 (A) " followed by the URI. A playlist without an item at trackIndex gives
                // an empty title.
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String itemTitle = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;
                        boolean hasArtist = (artist != null) && (artist.length() > 0);
                        boolean hasAlbum = (album != null) && (album.length() > 0);
                        boolean hasDate = (date != null) && (date.length() > 0);
                        if (hasArtist || hasAlbum || hasDate) {
                            itemTitle += " (";
                            if (hasArtist) {
                                itemTitle += artist;
                                if (hasAlbum)
                                    itemTitle += ", " + album;
                                if (hasDate) {
                                    // Unparseable dates are left out silently, so the parentheses
                                    // may contain only the artist or the album.
                                    Date d = DateParser.parse(date);
                                    if (d != null)
                                        itemTitle += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            } else if (hasAlbum) {
                                itemTitle += album;
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null)
                                        itemTitle += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            } else if (hasDate) {
                                Date d = DateParser.parse(date);
                                if (d != null)
                                    itemTitle += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                            itemTitle += ")";
                        }
                        title = itemTitle + " " + audioItem.uri;
                    } else
                        // No item
                        title = "";
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The composed text is wrapped by the listening_to string and sent to any app that
                // accepts plain text.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onDestroy() {
        // Stops the blink timer so that its runnable no longer touches the views after the
        // activity is destroyed.
        blinkTimer.stop();
        super.onDestroy();
    }

    public void onResume() {
        super.onResume();
    }

    public void onPause() {
        super.onPause();
    }

    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Stored under "Track" so onCreate can restore the shown episode after recreation.
        bundle.putInt("Track", trackIndex);
    }

    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // Replaces the stored intent so a later onStart reading TRACK_INDEX sees the new
            // launch. A missing playlist in the manager keeps the current playlist.
            setIntent(intent);
            // The activity has been launched for a new track
            Playlist newList = Podcast_1626919735_74e450dbaf_PlaylistManager.getCurrentPlaylist();
            if (newList != null) {
                playlist = newList;
            }
            int newTrack = intent.getIntExtra("TRACK_INDEX", -1);
            // Shows the track only when the intent names one. Without the extra, the screen keeps
            // the track it had.
            if (newTrack != -1) {
                showTrack(newTrack);
            }
        }
    }

    public void onStart() {
        // The order is: take the playlist and show the track, read the player type, bind both
        // services, register the three receivers, then refresh the seek bar. Cache-dependent parts
        // of showTrack do nothing until cacheConnection runs and fills them in.
        super.onStart();
        if (playlist == null)
            playlist = Podcast_1626919735_74e450dbaf_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            // A track kept from before (restored state or an earlier start) wins over the intent's
            // TRACK_INDEX.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int newTrack = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newTrack != -1)
                        showTrack(newTrack);
                }
            }
        }
        playMode = PodcastPreferences.getPlayerType(this);
        // Binds without startService here; the service is started only when playback is requested
        // through startAudioService.
        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started and bound, so it keeps running, and any download it is
            // doing continues after this screen unbinds in onStop.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (cacheBound) {
            if (cacheService != null) {
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadAndMerge("Podcast_1626919735_74e450dbaf_cache.dat");
            }
        }
        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, so every onStart registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev805483.app912635.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
        }
        if (cacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null)
                localBroadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
        }
        // Runs before the connections arrive on a fresh start, so it may only look up the seek
        // bar. The audio connection callback refreshes it again.
        refreshPlaybackUi();
    }

    public void onStop() {
        // The cache is saved before the service reference is cleared below, so the cache service
        // is passed while it is still set.
        super.onStop();
        // Save the in-memory cache data
        AudioCacheService.saveCache(this, cacheService);
        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            // Both flags are cleared so the next onStart binds again.
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        // The cached views are dropped, and the progress updater, which checks seekBar, stops on
        // its next run. Later lookups find the views again.
        statusText = null;
        seekBar = null;
    }

    public void onBackPressed() {
        // Finishes explicitly, then lets the base class handle the back press too.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same layout used in onCreate once the base class signals
        // a delayed load.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
        // A title colour of -1 leaves the controls and header backgrounds as they are. The body
        // colour goes to applyAccentColor, where -1 likewise means "use the theme colour".
        if (titleColor != -1) {
            toolbarColor = titleColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null)
                headerLayout.setBackgroundColor(toolbarColor);
        }
        applyAccentColor(bodyColor);
    }

    final class PlayClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            // Uses playMode from preferences, then sends the same Play analytics event as the
            // context menu.
            playTrack(playMode);
            getActivityTitleForAnalytics();
            Analytics.sendEvent("Podcast Episode", "Play", "Podcast_1626919735_74e450dbaf");
        }
    }

    final class PauseClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            // Does nothing unless the service is on the shown track.
            pausePlayback();
        }
    }

    /**
     * Handles the audio service's local broadcasts: state changes, position changes, track changes
     * and errors. Now-playing text is received but ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                int pType = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                AudioItem parcelItem = intent.getParcelableExtra("com.mivorio.dev805483.app912635.extra.CURRENT_ITEM");
                // State changes are applied only for player type 2, when this playlist's current
                // index is the shown track and the broadcast item is that same track. Any other
                // broadcast resets the seek bar, shows the play button and stops blinking.
                if ((pType == 2) && (playlist != null) && (parcelItem != null) && (playlist.getCurrentIndex() == trackIndex)) {
                    boolean isMatch = parcelItem.isSameTrack(playlist.getCurrentItem());
                    if (isMatch) {
                        // The STATE extra must name a PlaybackState constant, because Enum.valueOf
                        // throws otherwise. The branches below repeat syncPlaybackState's rules.
                        PlaybackState state = PlaybackState.valueOf(playbackState);
                        updatePlayPauseButtons(state == PlaybackState.Playing);
                        CacheItem.CacheState newState;
                        if (state == PlaybackState.Playing) {
                            refreshPlaybackUi();
                            stopBlink();
                            newState = resolveCacheState(getCurrentUrl(), CacheItem.CacheState.PLAYING);
                            showCacheStatus(newState);
                        } else if (state == PlaybackState.Paused) {
                            startBlink();
                            newState = CacheItem.CacheState.PAUSED;
                            showCacheStatus(newState);
                        } else if (state == PlaybackState.Stopped) {
                            resetProgress();
                            stopBlink();
                            newState = resolveCacheState(getCurrentUrl(), CacheItem.CacheState.STOPPED);
                            showCacheStatus(newState);
                        } else if (state == PlaybackState.Preparing) {
                            stopBlink();
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(trackIndex);
                                if (item != null) {
                                    if (item.isDownloadable() && ((cacheService == null) || !cacheService.hasCachedFile(item.uri)))
                                        showStatus(getString(R.string.buffering));
                                }
                            }
                        }
                        // A newly playing track can change which index is current, so the goto
                        // item is recomputed.
                        if (PlaybackState.valueOf(playbackState) == PlaybackState.Playing)
                            updateGotoItem();
                    } else {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                    }
                } else {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlink();
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");
                // Only positions for the shown URL move the seek bar, and they are also stored in
                // the cache. Reopening the episode later restores that point.
                if (isCurrentFile(file)) {
                    int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    if (cacheService != null)
                        cacheService.setProgress2(file, position);
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now-playing text is not shown on this screen
            } else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrack = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", -1);
                // Follows the service to its new track when it differs. showTrack leaves the
                // screen unchanged if the playlist has no item at that index.
                if (newTrack != trackIndex)
                    showTrack(newTrack);
            } else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action) && (audioService != null)) {
                showCacheStatus(CacheItem.CacheState.ERROR);
            }
        }
    }

    /**
     * Tracks download broadcasts from the file downloader for the shown URL only. It shows the
     * byte progress and handles cancellation and errors.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
            super();
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUrl())) {
                    long progress = intent.getLongExtra("com.mivorio.dev805483.app912635.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev805483.app912635.extra.TOTAL_BYTES", 0);
                    // With a known total, the status shows "x of y", and both byte counts are
                    // scaled to ints for the ProgressBar. The bar hides itself once progress
                    // reaches the total. An unknown total (0) shows only the bytes received.
                    if (total > 0) {
                        showStatus(TimeFormatter.formatProgressRatio(context, progress, total,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        int intProgress = TimeFormatter.scaleBytes(progress);
                        int intTotal = TimeFormatter.scaleBytes(total);
                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        if (downloadProgress != null) {
                            downloadProgress.setMax(intTotal);
                            downloadProgress.setProgress(intProgress);
                            downloadProgress.setVisibility(intProgress < intTotal ? View.VISIBLE
                                    : View.GONE);
                        }
                    } else
                        showStatus(TimeFormatter.formatProgressBytes(context, progress,
                                context.getString(R.string.downloading_x_bytesize)));
                    // Called on every progress broadcast, so the download and cancel items follow
                    // the cache state as the download advances.
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUrl())) {
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUrl())) {
                    String msg = intent
                            .getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                    // A non-empty error message is shown in the error_message format. Otherwise
                    // the generic ERROR state text is shown.
                    if ((msg != null) && (msg.length() > 0))
                        showStatus(context.getString(R.string.error_message, msg));
                    else
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }

    }

    /**
     * Reacts to cache service broadcasts about the shown URL: finished or already-cached
     * downloads, deletions, cancellations, errors and status changes.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
                // Refreshes the menu only when one of the two cache files selected in
                // cacheConnection has loaded.
                if ((fileName != null) &&
                        (fileName.equals("audio_cache.dat") ||
                                fileName.equals("Podcast_1626919735_74e450dbaf_cache.dat")))
                    updateMenuItems();
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUrl()))
                    updateMenuItems();
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUrl())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    CacheItem.CacheState newState = CacheItem.CacheState.DOWNLOADED;
                    showCacheStatus(newState);
                    // Once the file is local, the status is stored as DOWNLOADED. If the service
                    // is on this track, its current position is stored with the status. Otherwise
                    // only the status changes and the saved position stays as it was.
                    if ((cacheService != null) && (playlist != null)) {
                        // -1 stands for an audio service that is not on this track; in that case
                        // only the status is stored and the saved position is left as it was.
                        int progress = -1;
                        if (isPlayingCurrentTrack())
                            progress = audioService.getPosition();
                        if (progress != -1)
                            cacheService.setProgressAndStatus(fromUri, progress, newState);
                        else
                            cacheService.setStatus(fromUri, newState);
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUrl())) {
                    // "Deleted" is shown for 4.5 seconds. The runnable then shows PLAYING or
                    // PAUSED from the service, or the cache's state, and refreshes the menu items.
                    showStatus(context.getString(R.string.status_deleted));
                    if (handler != null)
                        handler.postDelayed(new Runnable() {

                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying())
                                        showCacheStatus(CacheItem.CacheState.PLAYING);
                                    else if (audioService.isPaused())
                                        showCacheStatus(CacheItem.CacheState.PAUSED);
                                    else if (cacheService != null)
                                        showCacheStatus(cacheService.getStatus(getCurrentUrl()));
                                } else if (cacheService != null)
                                    showCacheStatus(cacheService.getStatus(getCurrentUrl()));
                                updateMenuItems();
                            }
                        },
                                4500);
                    Toast.makeText(Podcast_1626919735_74e450dbaf_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUrl())) {
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentUrl())) {
                    String msg = intent
                            .getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                    if ((msg != null) && (msg.length() > 0))
                        showStatus(context.getString(R.string.error_message, msg));
                    else
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");
                if ((file != null) && (file.length() > 0) && file.equals(getCurrentUrl())) {
                    String sState = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATUS");
                    if (sState != null) {
                        // The STATUS extra must name a CacheState constant, since Enum.valueOf
                        // throws on an unknown name. A missing extra is skipped.
                        CacheItem.CacheState newState = CacheItem.CacheState.valueOf(sState);
                        showCacheStatus(newState);
                        updateMenuItems();
                    }
                }
            }
        }
    }

}
