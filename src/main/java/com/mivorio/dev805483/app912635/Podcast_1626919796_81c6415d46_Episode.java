/*
 * Shows one episode of a playlist and drives its playback, download and deletion through two bound
 * services: one plays audio and one caches files. onStart binds both services and registers three
 * local broadcast receivers, and onStop releases all of them, so service calls here first check
 * the service field for null. When a connection arrives, its callback reconciles this screen's
 * playlist with the service's playlist and restores the stored position of the shown track.
 * Broadcasts update the status label, seek bar, progress bar and menu items only when their uri
 * matches the shown track, which showTrack selects through trackIndex.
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

public class Podcast_1626919796_81c6415d46_Episode extends MivorioActivity {
    /**
     * Shared by every instance and never reassigned in this class. When it is false,
     * onPrepareOptionsMenu hides all three download items and the context menu leaves out both
     * download entries.
     */
    private static boolean cacheEnabled = true;
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
    /**
     * Set as soon as bindService is issued for the playback service and cleared in onStop.
     * Together with audioServiceBound it keeps onStart from binding again while a connection is
     * still pending.
     */
    private boolean audioBindRequested;
    private AudioService audioService;
    /**
     * Becomes true only after onServiceConnected receives a non-null service. startAudioService
     * binds only while this is false.
     */
    private boolean audioServiceBound;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Flipped on every blinker tick. The tick shows the current-time label when this is true and
     * hides it when false, so the label alternates while playback is paused.
     */
    private boolean blinkVisible;
    private AudioCacheService cacheService;
    /**
     * Plays the same role for the cache service that audioBindRequested plays for the playback
     * service.
     */
    private boolean cacheServiceBindRequested;
    /**
     * Set in the cache connection callback even when the binder's reference yields no service, so
     * onStop still unbinds that connection.
     */
    private boolean cacheServiceBound;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private MenuItem cancelDownloadItem;
    /**
     * Container around the play and pause buttons. setPlayingControls swaps its click listener, so
     * a tap anywhere on it plays or pauses.
     */
    private View buttonsView;
    private LocalBroadcastManager localBroadcastManager;
    private MenuItem deleteItem;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private MenuItem downloadItem;
    private ProgressBar downloadProgress;
    private MenuItem gotoCurrentTrackItem;
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * Playlist the shown episode comes from. When the service holds an equal playlist, the
     * service's instance replaces this one, so both sides read the same current index.
     */
    private Playlist playlist;
    /**
     * Looked up lazily like the other views. onStop clears it, so the next use finds the view
     * again.
     */
    private TextView statusText;
    private TextView totalTimeText;
    /**
     * Last background colour from the toolbar swatch that was not -1, painted behind the controls
     * and the header.
     */
    private int toolbarColor;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Used only in the analytics label of showTrack. -1 means it has not been looked up yet, and
     * onCreate then looks it up.
     */
    int sourceId = -1;
    /**
     * Index into playlist of the episode on screen, -1 while none is shown. showTrack changes it
     * only when the playlist has an item at the new index, and onSaveInstanceState keeps it under
     * the key Track.
     */
    private int trackIndex = -1;
    /**
     * When true, the share item is pinned to the action bar; when false, it is removed from the
     * menu.
     */
    private boolean shareEnabled = true;
    /**
     * Route used by the play button and the play context item. onStart replaces this default with
     * the stored preference.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Finds the seek bar once and keeps it in the field. Callers test the return value and then
     * use the field directly, which works because this method assigned it.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        return seekBar;
    }

    /**
     * Lets a specific cache state replace the fallback whenever the cache service reports anything
     * other than NONE. Example: a fallback of PLAYING while the cache reports DOWNLOADED yields
     * DOWNLOADED. With the cache service unbound the lookup gives NONE, and PLAYING is returned.
     */
    private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState state) {
        CacheItem.CacheState cacheState;
        if (cacheService != null)
            cacheState = cacheService.getStatus(uri);
        else
            cacheState = CacheItem.CacheState.NONE;

        if (cacheState != CacheItem.CacheState.NONE)
            state = cacheState;

        return state;
    }

    /**
     * Primary store that the cache service selects on each connection, and again in onStart when
     * it is already bound. The second name below is then passed to loadAndMerge.
     */
    private static final String CACHE_FILE_NAME = "audio_cache.dat";

    private static final String CACHE_FILE_NAME_BACKUP = "Podcast_1626919796_81c6415d46_cache.dat";
    /**
     * Created while the activity is constructed, so posted runnables run on that thread. It
     * restores the status label some time after a deletion message.
     */
    private final Handler handler = new Handler();
    /**
     * Starting tint for the controls and labels, kept until applyTint takes a colour from the
     * theme or from the toolbar swatch.
     */
    private int tintColor = -536870913;
    /**
     * One listener of each kind is shared. Both buttons keep their own listener, and
     * setPlayingControls hands one or the other to the button container.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Connection to the playback service. On connect it refreshes the seek bar, then merges
     * playlists. A service with no tracks takes this playlist, and an equal playlist is adopted
     * from the service. A different playlist that is preparing, playing or paused is left alone,
     * and any other is replaced by this one.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service. When it yields null, the callback
            // returns and audioServiceBound stays false.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            if (audioService == null)
                return;

            audioServiceBound = true;
            // Runs before the playlist merge, so a seek bar shown for a track the service already
            // holds gets its live position and duration at once.
            updateSeekBar();
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Tags the service with player type 2. Every intent from this screen sends
                    // that value as PLAYER_TYPE, and the receiver and the no-playlist branch below
                    // test for it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Taking the service's instance makes both sides read the same current index,
                    // which the blink check below and goto-current-track rely on.
                    playlist = servicePlaylist;
                } else if (servicePlaylist.playbackState == AudioService.PlaybackState.Preparing
                        || servicePlaylist.playbackState == AudioService.PlaybackState.Playing
                        || servicePlaylist.playbackState == AudioService.PlaybackState.Paused) {
                    // another playlist is in use; leave it untouched
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Rebuilds the options menu so goto-current-track and the download items follow
                // the merged playlist.
                supportInvalidateOptionsMenu();
                // A track left paused on this index starts blinking at once instead of waiting for
                // the next state broadcast.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameItem(audioService.getCurrentItem()))
                        startBlinking();
                }
            } else {
                // With no playlist of its own, the screen adopts the service's playlist and shows
                // its current track. This happens only when the service uses player type 2 and the
                // playlist's activityClassName equals this class name, or the class name contains
                // the playlist's activityName.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String className = getClass().getName();
                    if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.activityName)) {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the field makes the null checks here skip the service until a new
            // connection arrives.
            audioServiceBound = false;
            audioService = null;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Marked bound even when the reference yields null, so onStop still unbinds. Only a
            // non-null service triggers the set-up below.
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheServiceBound = true;
            if (cacheService != null) {
                // The primary file is selected and the backup merged before any status or progress
                // for the shown track is read.
                cacheService.selectFile(CACHE_FILE_NAME);
                cacheService.loadAndMerge(CACHE_FILE_NAME_BACKUP);
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);
                        // Stored progress is applied only when the playback service does not hold
                        // this very track, so a live position shown by updateSeekBar is not
                        // overwritten by an older stored one.
                        boolean curPlaying = false;
                        if (audioService != null) {
                            Playlist currentPlaylist = audioService.getPlaylist();
                            if (playlist.isSamePlaylist(currentPlaylist) && audioService.trackIndex == trackIndex)
                                curPlaying = true;
                        }

                        if (!curPlaying) {
                            restoreCachedProgress(item.uri);
                        }
                    }
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };
    /**
     * Blinks the current-time label while playback is paused. Each tick shows or hides the label
     * according to blinkVisible and then flips the flag. startBlinking starts it; stopBlinking and
     * onDestroy stop it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (blinkVisible)
                    currentTimeText.setVisibility(View.VISIBLE);
                else
                    currentTimeText.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Self-rescheduling loop that moves the seek bar once a second while the service plays the
     * shown track. It ends once the service is no longer playing, or when onStop has cleared
     * seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar == null)
                return;

            // While paused, the bar is refreshed once but not rescheduled, so the loop stops until
            // updateSeekBar posts it again.
            if (audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean currentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                // Another track or another playlist leaves the bar untouched, but the loop keeps
                // running while the service plays.
                boolean shouldUpdate = currentPlaylist && audioService.trackIndex == trackIndex;
                if (shouldUpdate) {
                    int position = audioService.getPosition();
                    // A position of 0 or less is shown as 0:00 at the start of the bar.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatPosition(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // Only a playing service reschedules. Posting through the seek bar ties each tick
                // to that view.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * A colour of -1 means the tint comes from the toolbar theme attribute; if the theme has none,
     * the previous tintColor stays. Any other colour is used as given. The result goes to both
     * buttons and to five text labels, and each view missing from the layout is skipped.
     */
    private void applyTint(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                int styleId = ThemeUtils.getStyleRes(this, themeId);
                tintColor = ThemeUtils.getThemeColor(styleId);
            }
        } else {
            tintColor = color;
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        // SRC_IN keeps the icon's shape and replaces its colour with the tint.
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
     * startService delivers the intent and keeps the service running on its own. A bind follows
     * only when the service is not yet bound, and the connection callback then refreshes the seek
     * bar. When it is already bound, the refresh happens here at once.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            audioBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else
            updateSeekBar();
    }

    /**
     * Skips ids already in the menu, so repeated menu building adds each entry only once.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int itemTitle) {
        MenuItem item = menu.findItem(itemId);
        if (item == null)
            menu.add(Menu.NONE, itemId, Menu.NONE, itemTitle);
    }

    /**
     * STOPPED and READY leave the label empty; any other state writes its own label text.
     */
    private void showCacheStatus(CacheItem.CacheState state) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);

        if (statusText != null) {
            if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY)
                statusText.setText("");
            else {
                statusText.setText(state.getLabel(this));
            }
        }
    }

    /**
     * Shows the bar only while progress is below max. Example: 40 of 100 leaves it visible, and
     * 100 of 100 hides it. Both values are in the units FileDownloaderReceiver converts bytes
     * into.
     */
    private void showDownloadProgress(int progress, int max) {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

        if (downloadProgress != null) {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Maps a broadcast playback state to controls and label. Playing refreshes the seek bar and
     * prefers the cache's own status over PLAYING. Paused blinks and shows PAUSED, and Stopped
     * resets to 0:00 and prefers the cache's status over STOPPED. Preparing shows buffering only
     * for a downloadable item without a cached file. Preparing and any other state return early
     * without a cache status.
     */
    private void onPlaybackStateChanged(AudioService.PlaybackState state) {
        // Only Playing shows the pause button; every other state, Preparing included, shows play.
        setPlayingControls(state == AudioService.PlaybackState.Playing);
        CacheItem.CacheState cacheState;
        if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            stopBlinking();
            cacheState = resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING);
        } else if (state == AudioService.PlaybackState.Paused) {
            startBlinking();
            cacheState = CacheItem.CacheState.PAUSED;
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            stopBlinking();
            cacheState = resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED);
        } else {
            if (state == AudioService.PlaybackState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable()
                            && (cacheService == null || !cacheService.hasCachedFile(item.uri)))
                        setStatusMessage(getString(R.string.buffering));
                }
            }
            return;
        }
        showCacheStatus(cacheState);
    }

    /**
     * With the audio service on this track, the current position is saved together with the
     * state. Otherwise the position is -1 and only the state is written.
     */
    private void saveCacheState(String uri, CacheItem.CacheState state) {
        // Nothing is saved unless the uri, the cache service and a playlist are all present.
        if (uri != null && cacheService != null && playlist != null) {
            int position;
            if (isCurrentTrackPlaying())
                position = audioService.getPosition();
            else
                position = -1;

            if (position != -1) {
                cacheService.setProgressAndStatus(uri, position, state);
                return;
            }
            cacheService.setStatus(uri, state);
        }
    }

    /**
     * Keeps exactly one of the two buttons visible and points the container's click at the
     * matching action: pause while playing, play otherwise. Views are found lazily, and each one
     * missing from the layout is skipped.
     */
    private void setPlayingControls(boolean playing) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null) {
            if (playing)
                buttonsView.setOnClickListener(pauseClickListener);
            else
                buttonsView.setOnClickListener(playClickListener);
        }

        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * The playback route depends on the item. A local or fully cached item or a live stream plays
     * directly. A downloadable item with a cached file also plays directly. Otherwise it is
     * streamed when the preference is STREAM, and downloaded in any other case. The seek bar's
     * position goes out as SEEK_TO and is also stored as cache progress, so a later resume starts
     * from the same point.
     */
    private void startPlayback(PlayerType playerType) {
        if (this.playlist != null && this.playlist.isValidIndex(this.trackIndex)) {
            // The service gets this playlist before the intent goes out, so the TRACK_INDEX extra
            // refers to indices of this playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoStart(true);
            }

            AudioItem item = playlist.getItem(this.trackIndex);
            if (item != null) {
                // First route: these items need no cache lookup and play straight away, whatever
                // the player type.
                if (item.isLocalFile() || item.isFullyCached() || item.isStreamOnly()) {
                    Intent playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", this.trackIndex);
                    playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
                    // With the max set by showTrack, progress is in milliseconds. A bar at 90000
                    // therefore sends SEEK_TO 90000, ninety seconds in, and the same value is
                    // stored as cache progress.
                    int seekTo = getSeekPosition();
                    playIntent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", seekTo);
                    if (cacheService != null)
                        cacheService.setProgress(item.uri, seekTo);
                    showCacheStatus(CacheItem.CacheState.PLAYING);
                    startAudioService(playIntent);
                } else if (!item.isStreamOnly() && item.isDownloadable()) {
                    if (cacheService != null) {
                        boolean cached = cacheService.hasCachedFile(item.uri);
                        if (cached) {
                            Intent playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", this.trackIndex);
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekPosition();
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", seekTo);
                            cacheService.setProgress(item.uri, seekTo);
                            // The label reads STREAMING instead of PLAYING when the service is
                            // already streaming this very uri.
                            boolean streaming = audioService != null
                                    && isCurrentFile(audioService.getCurrentItem().uri)
                                    && audioService.isStreaming();
                            CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
                            if (streaming)
                                state = CacheItem.CacheState.STREAMING;
                            showCacheStatus(state);

                            startAudioService(playIntent);
                        } else if (playerType == PlayerType.STREAM) {
                            // No cached file and a STREAM preference: the item plays over the
                            // network. The label reads PLAYING instead of STREAMING if the service
                            // already plays this uri from the cache.
                            Intent playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", this.trackIndex);
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekPosition();
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", seekTo);
                            cacheService.setProgress(item.uri, seekTo);
                            boolean cachedPlayback = audioService != null
                                    && isCurrentFile(audioService.getCurrentItem().uri)
                                    && audioService.isCachedPlayback();

                            CacheItem.CacheState state = CacheItem.CacheState.STREAMING;
                            if (cachedPlayback)
                                state = CacheItem.CacheState.PLAYING;
                            showCacheStatus(state);

                            startAudioService(playIntent);
                        } else {
                            // Any other preference downloads first. Nothing happens when the cache
                            // reports the uri as queued, downloading, downloaded or playing, or
                            // when the uri is empty.
                            if (canDownload(item.uri) && item.uri != null && item.uri.length() > 0) {
                                // Missing external storage stops here with a toast, before any
                                // progress is stored or a download is queued.
                                if (!NetworkState.isStorageAvailable()) {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG)
                                            .show();
                                    return;
                                }

                                // The chosen start point is stored first, so restoreCachedProgress
                                // shows the same position when the episode is opened again.
                                cacheService.setProgress(item.uri, getSeekPosition());
                                boolean started = cacheService.download(item.uri, true);
                                // A false result from download means nothing was started, and a
                                // toast reports it.
                                if (!started)
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG)
                                            .show();
                            }
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Allows a download only while the cache service is bound and the uri is not queued,
     * downloading, downloaded or playing. NONE and every other state allow it.
     */
    private boolean canDownload(String uri) {
        if (cacheService == null)
            return false;

        CacheItem.CacheState status = cacheService.getStatus(uri);
        return status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING
                && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
    }

    /**
     * Shows the item at the given index and makes it the shown track; an index with no item in the
     * playlist changes nothing. After filling the texts it shows the cache status and hides the
     * download bar unless the uri is downloading. It then restores the stored position and sets
     * the duration, and syncWithService aligns controls and label with the service for this track.
     */
    private void showTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                this.trackIndex = trackIndex;
                String title = audioItem.title;
                String description = audioItem.description;
                String dateText = "";

                if (audioItem.publishedDate != null && audioItem.publishedDate.length() > 0) {
                    Date date = DateParser.parse(audioItem.publishedDate);
                    Date now = new Date();
                    // A parsed date is shown relative to now at minute resolution. A string
                    // DateParser cannot read is shown as it came.
                    if (date != null)
                        dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS, 327680)
                                .toString();
                    else
                        dateText = audioItem.publishedDate;
                }

                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText(title);

                String text = "";
                TextView trackText = (TextView) findViewById(R.id.track_text);
                if (this.trackIndex != -1 && playlist != null) {
                    // The counter is one-based: trackIndex 2 in a playlist of 10 reads as 3 of 10.
                    text = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(text);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null)
                        trackText.setVisibility(View.GONE);
                }

                TextView dateTextView = (TextView) findViewById(R.id.date_text);
                // An empty or missing published date hides the date row.
                if (dateText != null && dateText.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(dateText);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateTextView != null)
                        dateTextView.setVisibility(View.GONE);
                }

                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null)
                    descriptionText.setText(description != null ? description
                            : getString(R.string.no_description));

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);

                String artistName = "";
                if (artistName.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);

                    if (artistText != null) {
                        artistText.setText(artistName);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);

                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                // The progress bar stays only while the cache service reports DOWNLOADING for this
                // uri. With the service unbound the status is NONE, and the bar is hidden.
                updateCacheStatus(audioItem.uri);
                if (getCacheStatus(audioItem.uri) != CacheItem.CacheState.DOWNLOADING)
                    hideDownloadProgress();

                // The stored position goes in first; syncWithService below may then show the live
                // one.
                restoreCachedProgress(audioItem.uri);
                // A zero or negative duration leaves the previous total and bar max in place.
                // Seconds become a max in milliseconds: 1800 seconds gives 1800000.
                if (audioItem.durationSeconds > 0) {
                    setTotalTime(TimeFormatter.formatDuration(audioItem.durationSeconds));
                    if (getSeekBar() != null)
                        seekBar.setMax(audioItem.durationSeconds * 1000);
                }

                // These three read the new trackIndex, so they must run after it is set.
                updateGotoCurrentItem();
                updateDownloadMenuItems();
                syncWithService();
                getActivityTitleForAnalytics();
                // The event category includes the source name resolved from sourceId.
                Analytics.trackEvent("Podcast (" + AppUtils.getSourceName(this, sourceId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * True when the service plays from the same playlist, on any track and in any state.
     * isCurrentTrackPlaying adds the track check.
     */
    private boolean isPlaylistActive() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Only DOWNLOADING counts here; a queued uri returns false, unlike with isQueuedOrDownloading.
     */
    private boolean isDownloading(String uri) {
        if (cacheService == null)
            return false;

        CacheItem.CacheState status = cacheService.getStatus(uri);
        return status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Compares against the playlist's own current index, not against the service.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isQueuedOrDownloading(String uri) {
        if (cacheService == null)
            return false;

        CacheItem.CacheState status = cacheService.getStatus(uri);
        return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Checks only that the service holds the same playlist at the shown index. Its playback state
     * is not checked, so paused or stopped also count.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.trackIndex == trackIndex;
    }

    /**
     * Null or empty values on either side never match, so a broadcast without a file and a screen
     * without an item never pair up.
     */
    private boolean isCurrentFile(String uri) {
        if (uri == null || uri.length() == 0)
            return false;

        String currentUri = getCurrentUri();
        if (currentUri == null || currentUri.length() == 0)
            return false;

        return uri.equals(currentUri);
    }

    /**
     * Acts only when the service holds this track. The cache status is set to PAUSED first, and
     * the PAUSE intent then reaches the running service through startService.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (currentPlaylist && audioService.trackIndex == trackIndex) {
                if (cacheService != null)
                    cacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);

                Intent pauseIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class);
                startService(pauseIntent);
            }
        }
    }

    /**
     * While the cache service is unbound, every uri reports NONE.
     */
    private CacheItem.CacheState getCacheStatus(String uri) {
        if (cacheService != null) {
            return cacheService.getStatus(uri);
        } else
            return CacheItem.CacheState.NONE;
    }

    /**
     * Returns the bar's progress, or 0 when the layout has no seek bar.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null)
            return seekBar.getProgress();

        return 0;
    }

    private void setStatusMessage(String message) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);

        if (statusText != null)
            statusText.setText(message);
    }

    /**
     * Uri of the shown item, or an empty string when none is shown. The receivers skip broadcasts
     * with an empty uri before comparing, so an empty result matches none of them.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                return item.uri;
        }

        return "";
    }

    /**
     * Does nothing while the cache service is unbound, and the label keeps its text.
     */
    private void updateCacheStatus(String uri) {
        if (cacheService != null) {
            CacheItem.CacheState status = cacheService.getStatus(uri);
            showCacheStatus(status);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * A stored progress of 0 or less resets the seek bar and time label to the start.
     */
    private void restoreCachedProgress(String uri) {
        if (cacheService != null) {
            int progress = cacheService.getProgress(uri);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatPosition(progress));
            } else if (getSeekBar() != null) {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
        }
    }

    /**
     * Shows goto-current-track only while the bound service uses this playlist and the playlist's
     * current index differs from the shown track. The menu is rebuilt only when the visibility
     * actually changes.
     */
    private void updateGotoCurrentItem() {
        if (gotoCurrentTrackItem != null) {
            boolean visible = gotoCurrentTrackItem.isVisible();
            boolean shouldShow = audioService != null && this.trackIndex != -1 && isPlaylistActive()
                    && !isCurrentTrack();
            if (visible != shouldShow) {
                gotoCurrentTrackItem.setVisible(shouldShow);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);

        if (totalTimeText != null)
            totalTimeText.setText(time);
    }

    /**
     * Sets each download item's visibility and rebuilds the menu once if any of them changed.
     * Download needs a downloadable, uncached item that canDownload allows; cancel needs it
     * DOWNLOADING; delete needs a cached file. Without the cache service or a playlist, all three
     * are hidden. The rebuild runs onPrepareOptionsMenu, which applies its own rules, including
     * cancel for a QUEUED uri.
     */
    private void updateDownloadMenuItems() {
        boolean update = false;
        if (cacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem audioItem = playlist.getItem(this.trackIndex);
            boolean downloadable = audioItem != null && audioItem.isDownloadable()
                    && !cacheService.hasCachedFile(uri);
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean shouldShow = downloadable && canDownload(uri);
                if (visible != shouldShow) {
                    downloadItem.setVisible(shouldShow);
                    update = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean shouldShow = downloadable && isDownloading(uri);
                if (visible != shouldShow) {
                    cancelDownloadItem.setVisible(shouldShow);
                    update = true;
                }
            }

            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean shouldShow = audioItem != null && audioItem.isDownloadable()
                        && cacheService.hasCachedFile(getCurrentUri());
                if (visible != shouldShow) {
                    deleteItem.setVisible(shouldShow);
                    update = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                update = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                update = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                update = true;
            }
        }

        if (update)
            supportInvalidateOptionsMenu();
    }

    private void setCurrentTime(String time) {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);

        if (currentTimeText != null)
            currentTimeText.setText(time);
    }

    /**
     * Brings controls and label in line with the service when it holds the shown track. For any
     * other track the play button shows and blinking stops. For this track the mapping matches
     * onPlaybackStateChanged, except that the state is read from the service instead of a
     * broadcast.
     */
    private void syncWithService() {
        if (audioService != null) {
            boolean sameTrack = isCurrentTrackPlaying();
            setPlayingControls(audioService.isPlaying() && sameTrack);
            if (!sameTrack) {
                stopBlinking();
                return;
            }
            AudioService.PlaybackState state = audioService.getState();
            CacheItem.CacheState cacheState;
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopBlinking();
                cacheState = resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING);
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlinking();
                cacheState = CacheItem.CacheState.PAUSED;
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                stopBlinking();
                cacheState = resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED);
            } else {
                if (state == AudioService.PlaybackState.Preparing) {
                    stopBlinking();
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isDownloadable()
                                && (cacheService == null || !cacheService.hasCachedFile(item.uri)))
                            setStatusMessage(getString(R.string.buffering));
                    }
                }
                return;
            }
            showCacheStatus(cacheState);
        }

    }

    private void resetProgress() {
        if (getSeekBar() != null)
            seekBar.setProgress(0);

        setCurrentTime("0:00");
    }

    /**
     * Finds the seek bar again on every call, since onStop clears the field. When the service is
     * prepared on this track, the bar takes the service's duration and position, and the
     * one-second updater starts while it plays. Otherwise the bar shows the position stored by the
     * cache service. Each call also installs a fresh change listener and sets the play and pause
     * controls.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean currentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                    && audioService.trackIndex == trackIndex;
            if (audioService.isPrepared() && currentTrack) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatPosition(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                // The total label follows the service's duration and falls back to 0:00 when that
                // is not positive.
                setTotalTime(duration > 0 ? TimeFormatter.formatPosition(duration) : "0:00");
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            } else {
                AudioItem item = null;
                if (playlist != null)
                    item = playlist.getItem(trackIndex);

                if (cacheService != null && item != null) {
                    int progress = cacheService.getProgress(item.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatPosition(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // Without a cache service or an item, only the bar is reset and the time label
                    // keeps its text.
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Only user drags act here. The service seeks only when it holds this track,
                    // but the label and stored progress change either way, so a later play starts
                    // from the dragged point through getSeekPosition.
                    if (fromUser && audioService != null) {
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.trackIndex == trackIndex)
                            audioService.seekTo(progress);

                        setCurrentTime(TimeFormatter.formatPosition(progress));
                        if (cacheService != null)
                            cacheService.setProgress(getCurrentUri(), progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });
            // The pause button shows only while the service is playing this track.
            setPlayingControls(audioService.isPlaying() && currentTrack);
        }
    }

    private void startBlinking() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Does nothing until the label has been looked up. Otherwise it forces the label visible, so
     * stopping mid-blink never leaves it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1626919796_81c6415d46_activity_title);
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
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Handles the context items that onCreateContextMenu adds, ids 11 to 19. Items that break out
     * of the switch reach the analytics event at the end: download-and-play with an item, stream
     * and play. Every other item returns without it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case 11:
                // Download and play builds a pending intent for this track with a fresh request
                // code, which keeps it distinct from earlier ones. It goes to the bound cache
                // service or, while unbound, rides in a DOWNLOAD intent with AUTOPLAY set.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast_1626919796_81c6415d46.pendingPlaybackIntent(this, playlist,
                                trackIndex, audioItem.title, requestCode);
                        if (cacheService != null) {
                            cacheService.downloadWithIntent(getCurrentUri(), false, true, playIntent);
                            break;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentUri());
                        downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", playIntent);
                        startService(downloadIntent);
                        break;
                    }
                }
                return true;
            case 12:
                // Plain download calls the service directly while it is bound. Otherwise a
                // DOWNLOAD intent with AUTOPLAY false starts the cache service.
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(), false);
                    return true;
                }
                intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentUri());
                intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                startService(intent);
                return true;
            case 13:
                if (cacheService != null)
                    cacheService.cancelDownload(getCurrentUri());
                return true;
            case 14:
                // Stream ignores the preference and forces the STREAM route; play, below, uses the
                // preference.
                startPlayback(PlayerType.STREAM);
                break;
            case 15:
                startPlayback(playerType);
                break;
            case 16:
                if (isCurrentTrackPlaying())
                    pausePlayback();
                return true;
            case 17:
                // Stop is sent whenever the service uses this playlist, even when it holds another
                // track.
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev805483.app912635.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:
                // Rewind makes the service seek to 0 on whatever track of this playlist it holds,
                // and the playlist's current item loses its stored position. The seek bar is reset
                // only when the service holds the shown track.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            cacheService.setProgress(currentItem.uri, 0);
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19:
                // Delete calls the service directly while it is bound, otherwise it starts the
                // cache service with a DELETE intent.
                if (cacheService != null) {
                    cacheService.delete(getCurrentUri());
                    return true;
                }
                intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentUri());
                startService(intent);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1626919796_81c6415d46");
        return true;
    }

    /**
     * Builds the screen once. It inflates the episode controls into the stub and wires both
     * buttons and their container for clicks and long-press menus. It then restores the saved
     * track index, loads the ad, routes the volume keys to music and applies the theme tint.
     * onStart fetches the playlist itself when it is still null.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1626919796_81c6415d46_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps the inflated layout's own id instead of replacing it with the stub's.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // A long press on the button then opens the menu built by onCreateContextMenu.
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

        if (sourceId == -1)
            sourceId = AppUtils.getSourceId(this, "com.mivorio.dev805483.app912635.Podcast_1626919796_81c6415d46");

        if (bundle != null) {
            // Index written by onSaveInstanceState; onStart shows it once the playlist is
            // available.
            trackIndex = bundle.getInt("Track");
            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1626919796_81c6415d46_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }

        Ads.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 takes the tint from the toolbar theme.
        applyTint(-1);
    }

    /**
     * Rebuilt on every long press from the current state, and only when the cache service and a
     * playlist are both present; otherwise the menu holds just its header. A downloadable item
     * without a cached file is offered download, cancel, stream, pause and stop as they apply;
     * other items get play, pause and stop. Rewind needs a seek position above zero, and delete
     * needs a cached file.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isDownloadable() && !cacheService.hasCachedFile(getCurrentUri())) {
                if (cacheEnabled && canDownload(getCurrentUri())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentUri()))
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

                String uri = getCurrentUri();
                boolean canStream = false;
                if (cacheService != null) {
                    CacheItem.CacheState status = cacheService.getStatus(uri);
                    // Streaming is offered only while the uri is not already streaming,
                    // downloading, downloaded, playing or paused.
                    canStream = status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING
                            && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING
                            && status != CacheItem.CacheState.PAUSED;
                }

                if (canStream)
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);

                if (isCurrentTrackPlaying() && audioService.isPlaying())
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);

                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            } else if (audioService == null) {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
            } else {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);

                if (isCurrentTrackPlaying() && audioService.isPlaying())
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);

                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }

            if (seekBar != null && seekBar.getProgress() > 0)
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

            if (cacheService.hasCachedFile(getCurrentUri()))
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Keeps references to four items, so later code can toggle their visibility without searching
     * the menu again.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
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
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Loads the ad again into the same container when the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        Ads.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Stops the blink timer, so it no longer ticks once the screen is gone.
        blinker.stop();
        super.onDestroy();
    }

    /**
     * A new launch while this screen exists takes the manager's current playlist and keeps the old
     * one when the manager returns none. It switches track only when the intent carries
     * TRACK_INDEX.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast_1626919796_81c6415d46_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
                playlist = newPlaylist;

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1)
                showTrack(index);
        }
    }

    /**
     * Handles the options menu. Preferences and share build an intent and break to startActivity
     * at the end; every other item returns at once. Cache actions call the bound service or, while
     * it is unbound, start it with an intent.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.cancel_download:
                if (cacheService != null)
                    cacheService.cancelDownload(getCurrentUri());
                return true;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.delete(getCurrentUri());
                } else {
                    Intent deleteIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentUri());
                    startService(deleteIntent);
                }
                return true;
            case R.id.download:
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(), false);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentUri());
                    downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            // Jumps to the playlist's current track, or shows a toast when there is no current
            // index or no playlist.
            case R.id.goto_current_track: {
                int messageId;
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                        return true;
                    }
                    messageId = R.string.no_current_track;
                } else {
                    messageId = R.string.error_no_playlist;
                }
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            cacheService.setProgress(currentItem.uri, 0);
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            // Builds "title (artist, album, date) uri" from whichever details exist and wraps it
            // in listening_to. Example: title Ep 3, album Live, no artist and a parsable date give
            // "Ep 3 (Live, date) uri". With only an unparsable date the result is "Ep 3 () uri".
            // Without a playlist the activity title is shared; with a playlist but no item the
            // text is empty.
            case R.id.share: {
                String shareText = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String itemTitle = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String published = audioItem.publishedDate;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = published != null && published.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            String details = itemTitle + " (";
                            if (hasArtist) {
                                details = details + artist;
                                if (hasAlbum)
                                    details = details + ", " + album;

                                if (hasDate) {
                                    Date date = DateParser.parse(published);
                                    if (date != null)
                                        details = details + ", "
                                                + DateUtils.formatDateTime(this, date.getTime(), 524304);
                                }
                            } else if (hasAlbum) {
                                details = details + album;
                                if (hasDate) {
                                    Date date = DateParser.parse(published);
                                    if (date != null)
                                        details = details + ", "
                                                + DateUtils.formatDateTime(this, date.getTime(), 524304);
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(published);
                                if (date != null)
                                    details = details + DateUtils.formatDateTime(this, date.getTime(), 524304);
                            }
                            itemTitle = details + ")";
                        }
                        shareText = itemTitle + " " + audioItem.uri;
                    }
                    title = shareText;
                }
                // ACTION_SEND with text/plain lets the user pick any app that accepts shared text.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                break;
            }
            // Stop applies whenever the service uses this playlist, on any track.
            case R.id.stop:
                if (isPlaylistActive())
                    startService(new Intent("com.mivorio.dev805483.app912635.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs before each display of the options menu and recomputes visibility from scratch,
     * overriding what updateDownloadMenuItems set. Here cancel also shows for a QUEUED uri, and
     * all download items hide while cacheEnabled is false.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        if (cacheEnabled && cacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = item != null && item.isDownloadable() && !cacheService.hasCachedFile(uri);
            if (downloadItem != null)
                downloadItem.setVisible(downloadable && canDownload(uri));

            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(uri));

            if (deleteItem != null)
                deleteItem.setVisible(item != null && item.isDownloadable() && cacheService.hasCachedFile(getCurrentUri()));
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
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stores the shown index under Track, which onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt("Track", trackIndex);
    }

    /**
     * Runs each time the screen becomes visible. The playlist is fetched first so showTrack can
     * run, and a saved index is preferred over the intent's TRACK_INDEX. Then the preference is
     * read, and each service is bound unless it is bound or pending. The three receivers are
     * registered, and updateSeekBar finally shows the stored or live position.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (playlist == null)
            playlist = Podcast_1626919796_81c6415d46_PlaylistManager.getCurrentPlaylist();

        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1)
                        showTrack(index);
                }
            }
        }

        playerType = PodcastPreferences.getPlayerType(this);
        // The playback service is only bound here, not started. BIND_AUTO_CREATE creates it for
        // the binding, and startAudioService starts it when the user plays.
        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceBindRequested) {
            cacheServiceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound. BIND_IMPORTANT asks the system to
            // treat it as important to this client.
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && cacheService != null) {
            cacheService.selectFile(CACHE_FILE_NAME);
            cacheService.loadAndMerge(CACHE_FILE_NAME_BACKUP);
        }

        // Each receiver is created and registered only when none is held. onStop unregisters and
        // nulls it, so each visible period has one registration per receiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }

        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null)
                localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
        }

        updateSeekBar();
    }

    /**
     * Releases the cache service and unbinds both services, clearing their flags so the next
     * onStart binds again. It also unregisters the receivers and drops the cached status label and
     * seek bar. Clearing seekBar ends the progress loop at its next tick.
     */
    @Override
    public void onStop() {
        super.onStop();
        AudioCacheService.release(this, cacheService);
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBindRequested = false;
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

        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
        // A background of -1 leaves the panel colours alone. The icon colour goes to applyTint,
        // where -1 falls back to the theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);

            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null)
                header.setBackgroundColor(toolbarColor);
        }
        applyTint(iconColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Starts playback by the preferred route and records a play event.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            startPlayback(playerType);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1626919796_81c6415d46");
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Follows the playback service. A state change is applied only when it carries player type 2,
     * the shown track is the playlist's current one, and the broadcast item matches it; any other
     * change resets the screen to idle. Position changes for the shown uri move the bar and are
     * stored, and a track change shows the new index. Errors show ERROR while the service is
     * bound, and now-playing text is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                int extraPlayerType = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev805483.app912635.extra.CURRENT_ITEM");
                if (extraPlayerType == 2 && Podcast_1626919796_81c6415d46_Episode.this.playlist != null && currentItem != null
                        && Podcast_1626919796_81c6415d46_Episode.this.playlist.getCurrentIndex() == Podcast_1626919796_81c6415d46_Episode.this.trackIndex
                        && currentItem.isSameItem(Podcast_1626919796_81c6415d46_Episode.this.playlist.getCurrentItem())) {
                    // valueOf throws for a null extra or for a name that is not a PlaybackState
                    // constant.
                    Podcast_1626919796_81c6415d46_Episode.this.onPlaybackStateChanged(AudioService.PlaybackState.valueOf(state));
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
                        Podcast_1626919796_81c6415d46_Episode.this.updateGotoCurrentItem();
                } else {
                    // A state from another player type, playlist or track leaves this screen
                    // showing play at 0:00 without blinking.
                    Podcast_1626919796_81c6415d46_Episode.this.resetProgress();
                    Podcast_1626919796_81c6415d46_Episode.this.setPlayingControls(false);
                    Podcast_1626919796_81c6415d46_Episode.this.stopBlinking();
                }
                return;
            }

            if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");
                if (Podcast_1626919796_81c6415d46_Episode.this.isCurrentFile(file)) {
                    int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    if (Podcast_1626919796_81c6415d46_Episode.this.getSeekBar() != null) {
                        Podcast_1626919796_81c6415d46_Episode.this.seekBar.setProgress(position);
                        Podcast_1626919796_81c6415d46_Episode.this.setCurrentTime(TimeFormatter.formatPosition(position));
                    }
                    // Storing the position lets restoreCachedProgress show it when the screen is
                    // reopened.
                    if (Podcast_1626919796_81c6415d46_Episode.this.cacheService != null)
                        Podcast_1626919796_81c6415d46_Episode.this.cacheService.setProgress(file, position);
                }
                return;
            }

            if (!"com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
                    // Only a different index triggers showTrack, so repeated broadcasts for the
                    // shown track redraw nothing.
                    int index = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", -1);
                    if (index != Podcast_1626919796_81c6415d46_Episode.this.trackIndex)
                        Podcast_1626919796_81c6415d46_Episode.this.showTrack(index);
                    return;
                }

                if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)
                        && Podcast_1626919796_81c6415d46_Episode.this.audioService != null)
                    Podcast_1626919796_81c6415d46_Episode.this.showCacheStatus(CacheItem.CacheState.ERROR);
            }
        }
    }

    /**
     * Follows the cache service, and every branch acts only for the shown uri. Deleted shows a
     * message and restores the normal status 4.5 seconds later; cancelled and error update the
     * label and menu; a status change shows the reported state. Downloaded and already-in-cache
     * fall through to the end.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
                if (fileName != null && (fileName.equals(CACHE_FILE_NAME) || fileName.equals(CACHE_FILE_NAME_BACKUP)))
                    Podcast_1626919796_81c6415d46_Episode.this.updateDownloadMenuItems();
                return;
            }

            if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(Podcast_1626919796_81c6415d46_Episode.this.getCurrentUri()))
                    Podcast_1626919796_81c6415d46_Episode.this.updateDownloadMenuItems();
                return;
            }

            if (!"com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && !"com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED".equals(action)) {
                    String uri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                    if (uri != null && uri.length() > 0 && uri.equals(Podcast_1626919796_81c6415d46_Episode.this.getCurrentUri())) {
                        Podcast_1626919796_81c6415d46_Episode.this.setStatusMessage(context.getString(R.string.status_deleted));
                        if (Podcast_1626919796_81c6415d46_Episode.this.handler != null) {
                            // restore the regular status after showing the deletion for a while
                            Podcast_1626919796_81c6415d46_Episode.this.handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Playing and paused come from the playback service. Any other
                                    // service state, or no service, falls back to the cache's
                                    // status for the shown uri, and the menu items are refreshed
                                    // either way.
                                    if (audioService != null) {
                                        if (audioService.isPlaying())
                                            showCacheStatus(CacheItem.CacheState.PLAYING);
                                        else if (audioService.isPaused())
                                            showCacheStatus(CacheItem.CacheState.PAUSED);
                                        else if (cacheService != null)
                                            showCacheStatus(cacheService.getStatus(getCurrentUri()));
                                    } else if (cacheService != null) {
                                        showCacheStatus(cacheService.getStatus(getCurrentUri()));
                                    }
                                    updateDownloadMenuItems();
                                }
                            }, 4500L);
                        }
                        Toast.makeText(Podcast_1626919796_81c6415d46_Episode.this,
                                context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                    return;
                }

                if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED".equals(action)) {
                    String uri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                    if (uri != null && uri.length() > 0 && uri.equals(Podcast_1626919796_81c6415d46_Episode.this.getCurrentUri())) {
                        Podcast_1626919796_81c6415d46_Episode.this.showCacheStatus(CacheItem.CacheState.CANCELLED);
                        Podcast_1626919796_81c6415d46_Episode.this.updateDownloadMenuItems();
                    }
                    return;
                }

                if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR".equals(action)) {
                    String uri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                    if (uri != null && uri.length() > 0 && uri.equals(Podcast_1626919796_81c6415d46_Episode.this.getCurrentUri())) {
                        String error = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0)
                            Podcast_1626919796_81c6415d46_Episode.this.setStatusMessage(context.getString(R.string.error_message, error));
                        else
                            Podcast_1626919796_81c6415d46_Episode.this.showCacheStatus(CacheItem.CacheState.ERROR);

                        Podcast_1626919796_81c6415d46_Episode.this.updateDownloadMenuItems();
                    }
                    return;
                }

                if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                    String file = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");
                    if (file != null && file.length() > 0 && file.equals(Podcast_1626919796_81c6415d46_Episode.this.getCurrentUri())) {
                        String status = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATUS");
                        if (status != null) {
                            // valueOf throws for a status string that is not a CacheState name.
                            CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
                            Podcast_1626919796_81c6415d46_Episode.this.showCacheStatus(state);
                            Podcast_1626919796_81c6415d46_Episode.this.updateDownloadMenuItems();
                        }
                    }
                }
                return;
            }

            // Downloaded or already cached: hides the progress bar, refreshes the menu, then shows
            // DOWNLOADED and saves it, with the live position when the service holds this track.
            String uri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && uri.equals(Podcast_1626919796_81c6415d46_Episode.this.getCurrentUri())) {
                Podcast_1626919796_81c6415d46_Episode.this.hideDownloadProgress();
                Podcast_1626919796_81c6415d46_Episode.this.updateDownloadMenuItems();
                Podcast_1626919796_81c6415d46_Episode.this.showCacheStatus(CacheItem.CacheState.DOWNLOADED);
                Podcast_1626919796_81c6415d46_Episode.this.saveCacheState(uri, CacheItem.CacheState.DOWNLOADED);
            }
        }
    }

    /**
     * Follows the file downloader for the shown uri. Progress fills the label and bar, while
     * cancel and error clear the bar and update the label and menu.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(Podcast_1626919796_81c6415d46_Episode.this.getCurrentUri())) {
                    long bytes = intent.getLongExtra("com.mivorio.dev805483.app912635.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.mivorio.dev805483.app912635.extra.TOTAL_BYTES", 0L);
                    // With a known total, both the label and the bar show the share downloaded.
                    // With a total of 0 or less, only the byte count is shown and the bar keeps
                    // its state. Both values pass through toProgressUnits, so max and progress
                    // share one scale.
                    if (total > 0L) {
                        Podcast_1626919796_81c6415d46_Episode.this.setStatusMessage(TimeFormatter.formatDownloadProgress(context, bytes, total,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        Podcast_1626919796_81c6415d46_Episode.this.showDownloadProgress(TimeFormatter.toProgressUnits(bytes),
                                TimeFormatter.toProgressUnits(total));
                    } else {
                        Podcast_1626919796_81c6415d46_Episode.this.setStatusMessage(TimeFormatter.formatDownloadedBytes(context, bytes,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    Podcast_1626919796_81c6415d46_Episode.this.updateDownloadMenuItems();
                }
                return;
            }

            if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(Podcast_1626919796_81c6415d46_Episode.this.getCurrentUri())) {
                    Podcast_1626919796_81c6415d46_Episode.this.showCacheStatus(CacheItem.CacheState.CANCELLED);
                    Podcast_1626919796_81c6415d46_Episode.this.hideDownloadProgress();
                    Podcast_1626919796_81c6415d46_Episode.this.updateDownloadMenuItems();
                }
                return;
            }

            if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(Podcast_1626919796_81c6415d46_Episode.this.getCurrentUri())) {
                    String error = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0)
                        Podcast_1626919796_81c6415d46_Episode.this.setStatusMessage(context.getString(R.string.error_message, error));
                    else
                        Podcast_1626919796_81c6415d46_Episode.this.showCacheStatus(CacheItem.CacheState.ERROR);

                    Podcast_1626919796_81c6415d46_Episode.this.hideDownloadProgress();
                    Podcast_1626919796_81c6415d46_Episode.this.updateDownloadMenuItems();
                }
            }
        }
    }
}
