/*
 * Shows one podcast episode from the shared playlist and controls its playback and its offline
 * copy through two bound services. The audio service plays tracks. The cache service downloads
 * files and keeps each file's status and saved position. onCreate and onStart choose the playlist
 * and the shown index, bind both services and register three local broadcast receivers, and onStop
 * undoes all of this. Connections, receivers and user actions all lead into loadTrack,
 * syncPlaybackState, showCacheState and updateCacheMenuItems, which keep the seek bar, buttons,
 * status text and menu in step. A track counts as playing here only when the service holds the
 * same playlist and its current index equals currentTrackIndex.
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

public class Podcast_1626918963_fdada2ce67_Episode extends MivorioActivity {
    /**
     * Static, so it is shared by every instance of this screen. It gates the download entries in
     * both the options menu and the context menu.
     */
    private static boolean downloadEnabled = true;
    /**
     * Static helper that isParentReachable asks whether a parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * True from onServiceConnected until onStop or onServiceDisconnected. While it is true,
     * startAudio skips binding and refreshes the seek bar directly.
     */
    private boolean audioBound;
    /**
     * Set when bindService is called and reset in onStop. Together with audioBound it keeps
     * onStart from binding a second time while a connection is still pending.
     */
    private boolean audioBinding;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Same pair of flags as for audio, for the cache service connection.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * The visibility the blink runnable applies on its next run. It is flipped after every run, so
     * the elapsed-time text alternates.
     */
    private boolean blinkVisible;
    /**
     * Tint from the toolbar swatch, painted behind the controls and the header.
     */
    private int toolbarColor;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The playlist shown here. When the audio service already holds the same playlist, this field
     * is replaced by the service's instance, so its current index and state follow the service.
     */
    private Playlist playlist;
    /**
     * The menu item fields stay null until onCreateOptionsMenu runs, so every method that touches
     * them checks for null first.
     */
    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView statusView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Stays -1 until onCreate resolves it. It only feeds the analytics label in loadTrack.
     */
    int podcastId = -1;
    /**
     * Index of the track on screen, or -1 before any track is loaded. It can differ from the
     * playlist's current index, which is the track the service is on.
     */
    private int currentTrackIndex = -1;
    private boolean shareEnabled = true;
    /**
     * Refreshed from the preferences in each onStart. In playTrack it decides whether an uncached
     * remote item streams or downloads.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Runs the delayed status refresh posted after a cached file is deleted.
     */
    private final Handler handler = new Handler();
    /**
     * Replaced by applyColor in onCreate and again when the toolbar swatch arrives.
     */
    private int iconColor = -536870913;
    /**
     * Single instances are reused, because setPlayingState swaps them onto the buttons area on
     * every state change.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Connection to the audio service. It reconciles this screen's playlist with the one the
     * service holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder only holds a reference to the service. If that reference is already
            // cleared, the method returns with audioBound still false, so a later startAudio binds
            // again.
            Podcast_1626918963_fdada2ce67_Episode.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            if (Podcast_1626918963_fdada2ce67_Episode.this.audioService == null) {
                return;
            }
            Podcast_1626918963_fdada2ce67_Episode.this.audioBound = true;
            Podcast_1626918963_fdada2ce67_Episode.this.updateSeekBar();
            // With its own playlist, the activity decides whether to hand it to the service or to
            // adopt the service's copy.
            if (Podcast_1626918963_fdada2ce67_Episode.this.playlist != null) {
                Playlist currentPlaylist = Podcast_1626918963_fdada2ce67_Episode.this.audioService.getPlaylist();
                // An empty service simply takes this playlist. Player type 2 is the same value
                // that every intent in this class sends.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    Podcast_1626918963_fdada2ce67_Episode.this.audioService.setPlaylist(Podcast_1626918963_fdada2ce67_Episode.this.playlist);
                    Podcast_1626918963_fdada2ce67_Episode.this.audioService.playerType = 2;
                } else if (!Podcast_1626918963_fdada2ce67_Episode.this.playlist.isSamePlaylist(currentPlaylist)) {
                    // Only take over the service when its playlist is idle.
                    if (currentPlaylist.state != AudioService.PlaybackState.Preparing && currentPlaylist.state != AudioService.PlaybackState.Playing && currentPlaylist.state != AudioService.PlaybackState.Paused) {
                        Podcast_1626918963_fdada2ce67_Episode.this.audioService.setPlaylist(Podcast_1626918963_fdada2ce67_Episode.this.playlist);
                        Podcast_1626918963_fdada2ce67_Episode.this.audioService.playerType = 2;
                    }
                } else {
                    // Same playlist: adopt the service's instance, so getCurrentIndex and the
                    // playback state reflect what is actually playing.
                    Podcast_1626918963_fdada2ce67_Episode.this.playlist = currentPlaylist;
                }
                // Menu visibility depends on audioService, which has just become non-null, so the
                // menu is rebuilt.
                Podcast_1626918963_fdada2ce67_Episode.this.supportInvalidateOptionsMenu();
                // The shown track is the service's current item and is paused, so the elapsed time
                // is made to blink (stopBlink starts the timer).
                if (Podcast_1626918963_fdada2ce67_Episode.this.audioService != null && Podcast_1626918963_fdada2ce67_Episode.this.playlist.getCurrentIndex() == Podcast_1626918963_fdada2ce67_Episode.this.currentTrackIndex && Podcast_1626918963_fdada2ce67_Episode.this.audioService.playbackState == AudioService.PlaybackState.Paused) {
                    AudioItem serviceAudioItem = Podcast_1626918963_fdada2ce67_Episode.this.playlist.getCurrentItem();
                    if (serviceAudioItem != null && serviceAudioItem.isSameItem(Podcast_1626918963_fdada2ce67_Episode.this.audioService.getPlayingItem())) {
                        Podcast_1626918963_fdada2ce67_Episode.this.stopBlink();
                    }
                }
                return;
            }
            // Without a playlist of its own, the activity adopts the service's playlist only if
            // this class started it. That means either the full class name matches or the name
            // contains the playlist's activity name. loadTrack then shows the service's current
            // track.
            Playlist currentPlaylist = Podcast_1626918963_fdada2ce67_Episode.this.audioService.getPlaylist();
            if (currentPlaylist != null && currentPlaylist.size() > 0 && Podcast_1626918963_fdada2ce67_Episode.this.audioService.getPlayerType() == 2) {
                String currentName = Podcast_1626918963_fdada2ce67_Episode.this.getClass().getName();
                if (currentName.equals(currentPlaylist.activityClassName) || currentName.contains(currentPlaylist.activityName)) {
                    Podcast_1626918963_fdada2ce67_Episode.this.playlist = currentPlaylist;
                    Podcast_1626918963_fdada2ce67_Episode.this.loadTrack(Podcast_1626918963_fdada2ce67_Episode.this.playlist.getCurrentIndex());
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The service process went away. Clearing the reference makes every caller see that
            // there is no service.
            Podcast_1626918963_fdada2ce67_Episode.this.audioBound = false;
            Podcast_1626918963_fdada2ce67_Episode.this.audioService = null;
        }
    };
    /**
     * Connection to the cache service. It loads the cache files and then refreshes status,
     * position and menu for the shown track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            Podcast_1626918963_fdada2ce67_Episode.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            // Marked bound even when the reference is gone, so onStart will not bind again before
            // onStop.
            Podcast_1626918963_fdada2ce67_Episode.this.cacheBound = true;
            if (Podcast_1626918963_fdada2ce67_Episode.this.cacheService != null) {
                // The shared cache file is selected first, then this podcast's file is merged in.
                // onStart repeats the same pair, in the same order, when it is already bound.
                Podcast_1626918963_fdada2ce67_Episode.this.cacheService.selectFile("audio_cache.dat");
                Podcast_1626918963_fdada2ce67_Episode.this.cacheService.loadAndMerge("Podcast_1626918963_fdada2ce67_cache.dat");
                if (Podcast_1626918963_fdada2ce67_Episode.this.playlist != null) {
                    AudioItem curr = Podcast_1626918963_fdada2ce67_Episode.this.playlist.getItem(Podcast_1626918963_fdada2ce67_Episode.this.currentTrackIndex);
                    if (curr != null) {
                        Podcast_1626918963_fdada2ce67_Episode.this.updateCacheStatus(curr.url);
                        // While the service plays this very track, updateSeekBar and
                        // positionUpdater own the bar. Restoring the saved position then would
                        // overwrite the live one.
                        boolean matching = Podcast_1626918963_fdada2ce67_Episode.this.audioService != null && Podcast_1626918963_fdada2ce67_Episode.this.playlist.isSamePlaylist(Podcast_1626918963_fdada2ce67_Episode.this.audioService.getPlaylist()) && Podcast_1626918963_fdada2ce67_Episode.this.audioService.currentIndex == Podcast_1626918963_fdada2ce67_Episode.this.currentTrackIndex;
                        if (!matching) {
                            Podcast_1626918963_fdada2ce67_Episode.this.restoreProgress(curr.url);
                        }
                    }
                    // Runs even when no item exists at the shown index; updateCacheMenuItems then
                    // works it out from a null item.
                    Podcast_1626918963_fdada2ce67_Episode.this.updateCacheMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Podcast_1626918963_fdada2ce67_Episode.this.cacheBound = false;
            Podcast_1626918963_fdada2ce67_Episode.this.cacheService = null;
        }
    };
    /**
     * Each run of this runnable flips the elapsed-time view. stopBlink starts the timer and
     * startBlink stops it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // timeCurrentView is set only by setCurrentTime, so nothing blinks before a time has
            // been written once.
            if (Podcast_1626918963_fdada2ce67_Episode.this.timeCurrentView != null) {
                // Alternates VISIBLE and INVISIBLE. INVISIBLE keeps the text's layout
                // space, so neighbouring views do not shift while it blinks.
                if (Podcast_1626918963_fdada2ce67_Episode.this.blinkVisible) {
                    Podcast_1626918963_fdada2ce67_Episode.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Podcast_1626918963_fdada2ce67_Episode.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }
                Podcast_1626918963_fdada2ce67_Episode.this.blinkVisible = !Podcast_1626918963_fdada2ce67_Episode.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service position once a second. It updates the bar only when the service is on the
     * shown track, and it reposts itself only while playing. When paused, a run updates once and
     * the chain ends.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Podcast_1626918963_fdada2ce67_Episode.this.seekBar != null && Podcast_1626918963_fdada2ce67_Episode.this.audioService != null && (Podcast_1626918963_fdada2ce67_Episode.this.audioService.isPlaying() || Podcast_1626918963_fdada2ce67_Episode.this.audioService.isPaused())) {
                boolean matching = Podcast_1626918963_fdada2ce67_Episode.this.playlist != null && Podcast_1626918963_fdada2ce67_Episode.this.playlist.isSamePlaylist(Podcast_1626918963_fdada2ce67_Episode.this.audioService.getPlaylist()) && Podcast_1626918963_fdada2ce67_Episode.this.audioService.currentIndex == Podcast_1626918963_fdada2ce67_Episode.this.currentTrackIndex;
                // Example: a position of 65000 ms sets the bar to 65000 and writes the text from
                // formatMillis(65000).
                if (matching) {
                    int seekPosition = Podcast_1626918963_fdada2ce67_Episode.this.audioService.getCurrentPosition();
                    // A position of 0 or less, as before playback has really started, shows the
                    // start of the track.
                    if (seekPosition > 0) {
                        Podcast_1626918963_fdada2ce67_Episode.this.seekBar.setProgress(seekPosition);
                        Podcast_1626918963_fdada2ce67_Episode.this.setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    } else {
                        Podcast_1626918963_fdada2ce67_Episode.this.seekBar.setProgress(0);
                        Podcast_1626918963_fdada2ce67_Episode.this.setCurrentTime("0:00");
                    }
                }
                if (Podcast_1626918963_fdada2ce67_Episode.this.audioService.isPlaying()) {
                    // Posting on the seek bar runs the next poll on the UI thread, about one
                    // second later.
                    Podcast_1626918963_fdada2ce67_Episode.this.seekBar.postDelayed(Podcast_1626918963_fdada2ce67_Episode.this.positionUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Looks the bar up lazily, because onStop clears the field and the next use must find it
     * again.
     */
    private SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(com.mivorio.dev805483.app912635.R.id.seekbar);
        }
        return this.seekBar;
    }

    /**
     * The cache status wins unless it is NONE or there is no cache service. Example: DOWNLOADED is
     * returned as is, while NONE with a default of PLAYING yields PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(String localFilename, CacheItem.CacheState defaultState) {
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        if (this.cacheService != null) {
            state = this.cacheService.getStatus(localFilename);
        }
        if (state != CacheItem.CacheState.NONE) {
            return state;
        }
        return defaultState;
    }

    /**
     * An argument of -1 means the color is read from the toolbar theme attribute. If that
     * attribute has no resource, the previous iconColor is kept. The color then tints the play and
     * pause icons and colors the time, status, track and date texts.
     */
    private void applyColor(int iconColor) {
        if (iconColor == -1) {
            int resId = ThemeUtils.getAttributeResourceId(this, com.mivorio.dev805483.app912635.R.attr.toolbar_theme);
            if (resId != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.obtainThemeAttributes(this, resId));
                this.iconColor = iconColor;
            }
        } else {
            this.iconColor = iconColor;
        }
        ImageView play = (ImageView) findViewById(com.mivorio.dev805483.app912635.R.id.play);
        if (play != null) {
            // SRC_IN keeps only the icon's shape and fills it with the color.
            play.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(com.mivorio.dev805483.app912635.R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrent = (TextView) findViewById(com.mivorio.dev805483.app912635.R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.iconColor);
        }
        TextView status = (TextView) findViewById(com.mivorio.dev805483.app912635.R.id.status_text);
        if (status != null) {
            status.setTextColor(this.iconColor);
        }
        TextView timeTotal = (TextView) findViewById(com.mivorio.dev805483.app912635.R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.iconColor);
        }
        TextView title = (TextView) findViewById(com.mivorio.dev805483.app912635.R.id.track_text);
        if (title != null) {
            title.setTextColor(this.iconColor);
        }
        TextView date = (TextView) findViewById(com.mivorio.dev805483.app912635.R.id.date_text);
        if (date != null) {
            date.setTextColor(this.iconColor);
        }
    }

    /**
     * Handles a tap on play or on the buttons area when idle. It plays with the preferred player
     * type and logs the play.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            Podcast_1626918963_fdada2ce67_Episode.this.playTrack(Podcast_1626918963_fdada2ce67_Episode.this.playerType);
            Podcast_1626918963_fdada2ce67_Episode.this.getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast_1626918963_fdada2ce67");
        }
    }

    /**
     * startService runs first, so the service keeps running after this screen unbinds. If the
     * service is not yet bound, binding leads to onServiceConnected, which calls updateSeekBar.
     * Otherwise the bar is refreshed here.
     */
    private void startAudio(Intent intent) {
        startService(intent);
        if (!this.audioBound) {
            this.audioBinding = true;
            bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
            return;
        }
        updateSeekBar();
    }

    /**
     * The context menu can be built more than once, so an id is added only if it is missing. This
     * avoids duplicate entries.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleId) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, titleId);
        }
    }

    /**
     * STOPPED and READY clear the status text. Every other state shows its own label from
     * getLabel.
     */
    private void showCacheState(CacheItem.CacheState state) {
        if (this.statusView == null) {
            this.statusView = (TextView) findViewById(com.mivorio.dev805483.app912635.R.id.status_text);
        }
        if (this.statusView != null) {
            if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
                this.statusView.setText("");
            } else {
                this.statusView.setText(state.getLabel(this));
            }
        }
    }

    /**
     * Nothing happens without a playlist or with a displayed index out of range. Local and bundled
     * items and live streams play directly. Other remote items go through the cache: a cached
     * copy plays locally, the stream preference streams, and otherwise the item is downloaded.
     */
    private void playTrack(PlayerType type) {
        // Nothing happens without a playlist or when the shown index is out of range.
        if (this.playlist != null && this.playlist.isValidIndex(this.currentTrackIndex)) {
            // The service gets this playlist and is activated before the PLAY intent, so the
            // intent's track index refers to this playlist.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                this.audioService.setActive(true);
            }
            AudioItem curr = this.playlist.getItem(this.currentTrackIndex);
            if (curr != null) {
                // From here on only remote items that are neither local, bundled nor live are
                // handled, and they go through the cache.
                if (!curr.isLocalFile() && !curr.isBundled() && !curr.isLiveStream()) {
                    if (!curr.isLiveStream() && curr.isRemote()) {
                        if (this.cacheService != null) {
                            // A cached copy plays. The status reads STREAMING only if the service
                            // is already streaming this same file; otherwise it reads PLAYING.
                            if (this.cacheService.hasCachedFile(curr.url)) {
                                Intent playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", this.currentTrackIndex);
                                playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
                                // Playback starts at the bar's position. The same value is saved
                                // in the cache so it survives a restart.
                                int seekPosition = getSeekPosition();
                                playIntent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", seekPosition);
                                this.cacheService.setProgress2(curr.url, seekPosition);
                                showCacheState(this.audioService != null && isCurrentFile(this.audioService.getPlayingItem().url) && this.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                startAudio(playIntent);
                                return;
                            }
                            // With the stream preference, an uncached file plays from the network.
                            // The status reads PLAYING only if the service is already playing a
                            // local copy of this file.
                            if (type == PlayerType.STREAM) {
                                Intent playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", this.currentTrackIndex);
                                playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                playIntent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", seekPosition);
                                this.cacheService.setProgress2(curr.url, seekPosition);
                                showCacheState(this.audioService != null && isCurrentFile(this.audioService.getPlayingItem().url) && this.audioService.isPlayingLocalFile() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                                startAudio(playIntent);
                                return;
                            }
                            // Otherwise the file is downloaded. canDownload is false while it is
                            // queued, downloading, downloaded or playing, and then the tap does
                            // nothing.
                            if (canDownload(curr.url)) {
                                String url = curr.url;
                                if (url != null && url.length() > 0) {
                                    // The download needs external storage. Without it, only a
                                    // toast appears and nothing is queued.
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        this.cacheService.setProgress2(curr.url, getSeekPosition());
                                        // Here download is called with true, while the plain menu
                                        // download passes false. A false result from the service
                                        // shows a toast.
                                        if (!this.cacheService.download(url, true)) {
                                            Toast.makeText(this, com.mivorio.dev805483.app912635.R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                        return;
                                    }
                                    Toast.makeText(this, com.mivorio.dev805483.app912635.R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                                return;
                            }
                        } else {
                            // With no cache service bound, remote items cannot play at all; the
                            // user only sees a toast.
                            Toast.makeText(this, com.mivorio.dev805483.app912635.R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Local and bundled items and live streams use the cache only to save the start
                    // position, never for their status.
                    Intent playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", this.currentTrackIndex);
                    playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    playIntent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", seekPosition);
                    // This path does not need the cache service, so the position is saved only if
                    // the service is bound.
                    if (this.cacheService != null) {
                        this.cacheService.setProgress2(curr.url, seekPosition);
                    }
                    showCacheState(CacheItem.CacheState.PLAYING);
                    startAudio(playIntent);
                }
            }
        }
    }

    /**
     * Shows exactly one of play or pause and points a tap on the whole buttons area to the
     * opposite action. Example: playing=true hides play, shows pause, and a tap on the area
     * pauses.
     */
    private void setPlayingState(boolean playing) {
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(com.mivorio.dev805483.app912635.R.id.play);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(com.mivorio.dev805483.app912635.R.id.pause);
        }
        if (this.buttonsView == null) {
            this.buttonsView = findViewById(com.mivorio.dev805483.app912635.R.id.buttons);
        }
        if (this.buttonsView != null) {
            this.buttonsView.setOnClickListener(playing ? this.pauseClickListener : this.playClickListener);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Handles a tap on pause or on the buttons area while playing.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            Podcast_1626918963_fdada2ce67_Episode.this.pausePlayback();
        }
    }

    /**
     * Uses the episode layout; the controls are inflated into its view stub in onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(com.mivorio.dev805483.app912635.R.layout.audio_episode_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * The order matters. The playlist and track are set first, then the player type is read, the
     * services are bound and the receivers registered. updateSeekBar comes last, so the bar shows
     * a saved position even before the services connect.
     */
    @Override
    public void onStart() {
        super.onStart();
        // A new instance starts without a playlist and takes the one the playlist manager
        // currently holds.
        if (this.playlist == null) {
            this.playlist = Podcast_1626918963_fdada2ce67_PlaylistManager.getCurrentPlaylist();
        }
        if (this.playlist != null) {
            // An index kept from before a stop is shown again. Only on the first start is the
            // intent's TRACK_INDEX used.
            if (this.currentTrackIndex != -1) {
                loadTrack(this.currentTrackIndex);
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
        // Read on every start, so a change made on the preferences screen takes effect on return.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The audio service is only bound here, not started. It is started later by startAudio
        // when playback begins.
        if (!this.audioBound && !this.audioBinding) {
            this.audioBinding = true;
            Intent audioIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, this.audioConnection, BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound, with BIND_IMPORTANT. If it is already
        // bound, only the cache files are selected and merged again.
        if (!this.cacheBound && !this.cacheBinding) {
            this.cacheBinding = true;
            Intent cacheIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, this.cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (this.cacheBound && this.cacheService != null) {
            this.cacheService.selectFile("audio_cache.dat");
            this.cacheService.loadAndMerge("Podcast_1626918963_fdada2ce67_cache.dat");
        }
        // Each receiver is created and registered once per start. onStop unregisters it and sets
        // it to null, so the next start registers a fresh one.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            // Adding the DEFAULT category still matches broadcasts that carry no category.
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.fileDownloaderReceiver = new FileDownloaderReceiver();
            if (this.fileDownloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.fileDownloaderReceiver, filter);
            }
        }
        if (this.cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.cacheReceiver, filter);
            }
        }
        // Syncs the bar with the service, or with the saved position when the service is not yet
        // connected.
        updateSeekBar();
    }

    /**
     * The cache is saved first, while cacheService is still set. Then both services are unbound
     * and their flags reset, so onStart binds again.
     */
    @Override
    public void onStop() {
        super.onStop();
        AudioCacheService.saveCache(this, this.cacheService);
        if (this.audioBound) {
            unbindService(this.audioConnection);
            this.audioBound = false;
            this.audioBinding = false;
            this.audioService = null;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBinding = false;
            this.cacheService = null;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.fileDownloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }
        if (this.cacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        // Cached views are cleared, so the lazy getters look them up afresh after a restart.
        this.statusView = null;
        this.seekBar = null;
    }

    @Override
    public void onDestroy() {
        // The blink timer is stopped before the activity is torn down, so it no longer touches the
        // views.
        this.blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.dev805483.app912635.R.string.Podcast_1626918963_fdada2ce67_activity_title);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of parent screens, read from a string array resource.
        return getResources().getStringArray(com.mivorio.dev805483.app912635.R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        // finish is called before the default back handling.
        finish();
        super.onBackPressed();
    }

    /**
     * Listens to the audio service. STATE_CHANGED updates buttons, blink and status for the shown
     * track. POSITION_CHANGED moves the bar and saves the position. TRACK_CHANGED follows the
     * service to another track. ERROR shows the error status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev805483.app912635.extra.CURRENT_ITEM");
                // The state applies only for player type 2, a present playlist and item, and a
                // playlist current index equal to the shown one with the same item. Any other
                // state resets the shown track below.
                if (playerType == 2 && Podcast_1626918963_fdada2ce67_Episode.this.playlist != null && audioItem != null && Podcast_1626918963_fdada2ce67_Episode.this.playlist.getCurrentIndex() == Podcast_1626918963_fdada2ce67_Episode.this.currentTrackIndex && audioItem.isSameItem(Podcast_1626918963_fdada2ce67_Episode.this.playlist.getCurrentItem())) {
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    Podcast_1626918963_fdada2ce67_Episode.this.setPlayingState(playbackState == AudioService.PlaybackState.Playing);
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        Podcast_1626918963_fdada2ce67_Episode.this.updateSeekBar();
                        Podcast_1626918963_fdada2ce67_Episode.this.startBlink();
                        // Playing: the bar resumes polling and the blinking ends. The status comes
                        // from the cache unless the cache reports NONE.
                        CacheItem.CacheState newState = Podcast_1626918963_fdada2ce67_Episode.this.resolveCacheState(Podcast_1626918963_fdada2ce67_Episode.this.getCurrentFileName(), CacheItem.CacheState.PLAYING);
                        Podcast_1626918963_fdada2ce67_Episode.this.showCacheState(newState);
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        // Paused: the elapsed time starts to blink and the status reads PAUSED.
                        Podcast_1626918963_fdada2ce67_Episode.this.stopBlink();
                        CacheItem.CacheState newState = CacheItem.CacheState.PAUSED;
                        Podcast_1626918963_fdada2ce67_Episode.this.showCacheState(newState);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        // Stopped: the bar returns to the start and the blinking ends. The status
                        // falls back to STOPPED, which shows as empty text.
                        Podcast_1626918963_fdada2ce67_Episode.this.resetProgress();
                        Podcast_1626918963_fdada2ce67_Episode.this.startBlink();
                        CacheItem.CacheState newState = Podcast_1626918963_fdada2ce67_Episode.this.resolveCacheState(Podcast_1626918963_fdada2ce67_Episode.this.getCurrentFileName(), CacheItem.CacheState.STOPPED);
                        Podcast_1626918963_fdada2ce67_Episode.this.showCacheState(newState);
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        Podcast_1626918963_fdada2ce67_Episode.this.startBlink();
                        if (Podcast_1626918963_fdada2ce67_Episode.this.playlist != null) {
                            AudioItem curr = Podcast_1626918963_fdada2ce67_Episode.this.playlist.getItem(Podcast_1626918963_fdada2ce67_Episode.this.currentTrackIndex);
                            if (curr != null && curr.isRemote() && (Podcast_1626918963_fdada2ce67_Episode.this.cacheService == null || !Podcast_1626918963_fdada2ce67_Episode.this.cacheService.hasCachedFile(curr.url))) {
                                // Buffering is shown only for remote items with no cached copy,
                                // since a cached file plays without network buffering.
                                Podcast_1626918963_fdada2ce67_Episode.this.setStatusText(Podcast_1626918963_fdada2ce67_Episode.this.getString(com.mivorio.dev805483.app912635.R.string.buffering));
                            }
                        }
                    }
                    // Once playing, the "go to current track" item may need to change visibility.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        Podcast_1626918963_fdada2ce67_Episode.this.updateGotoItem();
                    }
                    return;
                }
                // The state belongs to another track or playlist. The shown track is reset to the
                // start, shows play and stops blinking.
                Podcast_1626918963_fdada2ce67_Episode.this.resetProgress();
                Podcast_1626918963_fdada2ce67_Episode.this.setPlayingState(false);
                Podcast_1626918963_fdada2ce67_Episode.this.startBlink();
            } else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                // Only positions for the shown file are applied. Storing them in the cache lets
                // restoreProgress resume there later.
                String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");
                if (Podcast_1626918963_fdada2ce67_Episode.this.isCurrentFile(filename)) {
                    int pos = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    if (Podcast_1626918963_fdada2ce67_Episode.this.getSeekBar() != null) {
                        Podcast_1626918963_fdada2ce67_Episode.this.seekBar.setProgress(pos);
                        Podcast_1626918963_fdada2ce67_Episode.this.setCurrentTime(TimeFormatter.formatMillis(pos));
                    }
                    if (Podcast_1626918963_fdada2ce67_Episode.this.cacheService != null) {
                        Podcast_1626918963_fdada2ce67_Episode.this.cacheService.setProgress2(filename, pos);
                    }
                }
            } else if (!"com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
                    // When the service moves on, this screen follows it. A repeated index is
                    // ignored, so the views are not reloaded.
                    int index = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", -1);
                    if (index != Podcast_1626918963_fdada2ce67_Episode.this.currentTrackIndex) {
                        Podcast_1626918963_fdada2ce67_Episode.this.loadTrack(index);
                    }
                    return;
                }
                // Playback errors show only while the audio service is bound.
                if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action) && Podcast_1626918963_fdada2ce67_Episode.this.audioService != null) {
                    Podcast_1626918963_fdada2ce67_Episode.this.showCacheState(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * The bar's progress in milliseconds, or 0 when the bar cannot be found. playTrack sends it as
     * the start position.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return this.seekBar.getProgress();
        }
        return 0;
    }

    /**
     * The cache keys files by the item's URL. An empty string is returned when no item exists at
     * the shown index.
     */
    private String getCurrentFileName() {
        AudioItem audioItem;
        if (this.playlist != null && (audioItem = this.playlist.getItem(this.currentTrackIndex)) != null) {
            return audioItem.url;
        }
        return "";
    }

    /**
     * Compares the playlist's current index, which the service drives once the instances are
     * shared, with the shown index.
     */
    private boolean isCurrentTrack() {
        return this.playlist != null && this.playlist.getCurrentIndex() == this.currentTrackIndex;
    }

    /**
     * True only when the service holds this playlist and is on the shown track. It also implies
     * that audioService is non-null.
     */
    private boolean isPlayingCurrentTrack() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentIndex == this.currentTrackIndex;
    }

    /**
     * True when the service holds this playlist, whichever track it is on.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private CacheItem.CacheState getCacheState(String localFilename) {
        if (this.cacheService != null) {
            return this.cacheService.getStatus(localFilename);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * False without a cache service or while the file is queued, downloading, downloaded or
     * playing. Any other state, such as NONE, CANCELLED or ERROR, allows a download.
     */
    private boolean canDownload(String localFilename) {
        if (this.cacheService == null) {
            return false;
        }
        CacheItem.CacheState state = this.cacheService.getStatus(localFilename);
        return state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
    }

    private boolean isQueuedOrDownloading(String localFilename) {
        if (this.cacheService == null) {
            return false;
        }
        CacheItem.CacheState state = this.cacheService.getStatus(localFilename);
        return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
    }

    private boolean isDownloading(String localFilename) {
        if (this.cacheService == null) {
            return false;
        }
        CacheItem.CacheState state = this.cacheService.getStatus(localFilename);
        return state == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Updates the download, cancel and delete items from the cache state of the shown file. It
     * changes an item only when its visibility differs, and rebuilds the menu at most once.
     */
    private void updateCacheMenuItems() {
        boolean invalidateOptions = false;
        if (this.cacheService != null && this.playlist != null) {
            String filename = getCurrentFileName();
            AudioItem audioItem = this.playlist.getItem(this.currentTrackIndex);
            // Downloadable means remote and not yet cached. Local, bundled and cached items never
            // offer a download.
            boolean canDownloadAudio = (audioItem == null || !audioItem.isRemote() || this.cacheService.hasCachedFile(filename)) ? false : true;
            if (this.downloadItem != null) {
                boolean oldVisible = this.downloadItem.isVisible();
                boolean newVisible = canDownloadAudio && canDownload(filename);
                if (oldVisible != newVisible) {
                    this.downloadItem.setVisible(newVisible);
                    invalidateOptions = true;
                }
            }
            if (this.cancelDownloadItem != null) {
                boolean oldVisible = this.cancelDownloadItem.isVisible();
                // Here cancel shows only while DOWNLOADING. onPrepareOptionsMenu also shows it for
                // QUEUED.
                boolean newVisible = canDownloadAudio && isDownloading(filename);
                if (oldVisible != newVisible) {
                    this.cancelDownloadItem.setVisible(newVisible);
                    invalidateOptions = true;
                }
            }
            if (this.deleteItem != null) {
                boolean oldVisible = this.deleteItem.isVisible();
                boolean newVisible = audioItem != null && audioItem.isRemote() && this.cacheService.hasCachedFile(getCurrentFileName());
                if (oldVisible != newVisible) {
                    this.deleteItem.setVisible(newVisible);
                    invalidateOptions = true;
                }
            }
        } else {
            if (this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                invalidateOptions = true;
            }
            if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                invalidateOptions = true;
            }
            if (this.deleteItem != null && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                invalidateOptions = true;
            }
        }
        if (invalidateOptions) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Shows the track at index. It does nothing without a playlist or when no item exists there,
     * and currentTrackIndex changes only after that check. It then fills the text views, restores
     * cache status and position, sets the duration, and syncs menu items and playback state.
     */
    private void loadTrack(int index) {
        CacheItem.CacheState cacheState;
        if (this.playlist == null) {
            return;
        }
        AudioItem curr = this.playlist.getItem(index);
        if (curr == null) {
            return;
        }
        this.currentTrackIndex = index;
        String title = curr.title;
        String descr = curr.description;
        String date = "";
        boolean empty = true;
        // A parsable date is shown relative to now, with a minimum resolution of one minute (60000
        // ms). An unparsable date shows the raw string.
        if (curr.pubDate != null && curr.pubDate.length() > 0) {
            Date parsedDate = DateParser.parse(curr.pubDate);
            Date now = new Date();
            if (parsedDate != null) {
                date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), 60000L, 327680).toString();
            } else {
                date = curr.pubDate;
            }
        }
        String artist = "";
        TextView titleView = (TextView) findViewById(com.mivorio.dev805483.app912635.R.id.title_text);
        if (titleView != null) {
            titleView.setText(title);
        }
        TextView trackView = (TextView) findViewById(com.mivorio.dev805483.app912635.R.id.track_text);
        if (this.currentTrackIndex == -1 || this.playlist == null) {
            if (trackView != null) {
                trackView.setVisibility(View.GONE);
            }
        } else {
            // The track line is one-based. Example: index 0 in a 12-item playlist is formatted
            // with 1 and 12.
            String trackText = getString(com.mivorio.dev805483.app912635.R.string.x_of_y, new Object[]{Integer.valueOf(this.currentTrackIndex + 1), Integer.valueOf(this.playlist.size())});
            if (trackView != null) {
                trackView.setText(trackText);
                trackView.setVisibility(View.VISIBLE);
            }
        }
        TextView dateView = (TextView) findViewById(com.mivorio.dev805483.app912635.R.id.date_text);
        // An empty date hides the date view, so no blank row is left.
        if (date == null || date.length() <= 0) {
            if (dateView != null) {
                dateView.setVisibility(View.GONE);
            }
        } else if (dateView != null) {
            dateView.setText(date);
            dateView.setVisibility(View.VISIBLE);
        }
        TextView descrView = (TextView) findViewById(com.mivorio.dev805483.app912635.R.id.description_text);
        if (descrView != null) {
            String description = descr;
            // Only a null description gets the "no description" text; an empty one is shown empty.
            if (description == null) {
                description = getString(com.mivorio.dev805483.app912635.R.string.no_description);
            }
            descrView.setText(description);
        }
        TextView artistHeading = (TextView) findViewById(com.mivorio.dev805483.app912635.R.id.artist_heading);
        View artistLine = findViewById(com.mivorio.dev805483.app912635.R.id.artist_line);
        TextView artistView = (TextView) findViewById(com.mivorio.dev805483.app912635.R.id.artist_text);
        // The artist heading, divider and text are shown only for a non-empty artist string.
        if (artist.length() <= 0) {
            empty = false;
        }
        if (empty) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistView != null) {
                artistView.setText(artist);
                artistView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistView != null) {
                artistView.setVisibility(View.GONE);
            }
        }
        updateCacheStatus(curr.url);
        CacheItem.CacheState trackCacheState = getCacheState(curr.url);
        // The download bar stays only while this file is downloading. A later PROGRESS broadcast
        // shows it again.
        cacheState = CacheItem.CacheState.DOWNLOADING;
        if (trackCacheState != cacheState) {
            hideDownloadProgress();
        }
        restoreProgress(curr.url);
        // The duration is in seconds and the bar works in milliseconds. Example: 1800 gives a max
        // of 1800000. updateSeekBar later replaces this max with the service's own duration.
        if (curr.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(curr.duration));
            if (getSeekBar() != null) {
                this.seekBar.setMax(curr.duration * 1000);
            }
        }
        updateGotoItem();
        updateCacheMenuItems();
        // Buttons, blink and status are synced with the service after the views are filled.
        syncPlaybackState();
        getActivityTitleForAnalytics();
        // Logs the shown track under the podcast's activity name.
        Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, this.podcastId) + ")", "Show Track", title);
    }

    /**
     * Applies the saved position. A saved position of 0 or less resets the bar to the start.
     */
    private void restoreProgress(String localFilename) {
        if (this.cacheService != null) {
            int pos = this.cacheService.getProgress(localFilename);
            if (getSeekBar() != null) {
                this.seekBar.setProgress(pos > 0 ? pos : 0);
                setCurrentTime(pos > 0 ? TimeFormatter.formatMillis(pos) : "0:00");
            }
        }
    }

    /**
     * Applies the service's current state to the shown track, as the STATE_CHANGED handler does,
     * but reads the state directly from the service. It does nothing while the service is unbound.
     */
    private void syncPlaybackState() {
        CacheItem.CacheState newState;
        if (this.audioService == null) {
            return;
        }
        boolean sameTrack = isPlayingCurrentTrack();
        setPlayingState(this.audioService.isPlaying() && sameTrack);
        // Another track or playlist is playing, so this one shows play and does not blink.
        if (!sameTrack) {
            startBlink();
            return;
        }
        AudioService.PlaybackState state = this.audioService.getPlaybackState();
        if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            startBlink();
            newState = resolveCacheState(getCurrentFileName(), CacheItem.CacheState.PLAYING);
        } else if (state == AudioService.PlaybackState.Paused) {
            stopBlink();
            newState = CacheItem.CacheState.PAUSED;
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            startBlink();
            newState = resolveCacheState(getCurrentFileName(), CacheItem.CacheState.STOPPED);
        } else if (state == AudioService.PlaybackState.Preparing) {
            startBlink();
            if (this.playlist != null) {
                AudioItem curr = this.playlist.getItem(this.currentTrackIndex);
                if (curr != null && curr.isRemote() && (this.cacheService == null || !this.cacheService.hasCachedFile(curr.url))) {
                    setStatusText(getString(com.mivorio.dev805483.app912635.R.string.buffering));
                    return;
                }
                return;
            }
            return;
        } else {
            return;
        }
        showCacheState(newState);
    }

    /**
     * The first call caches the view. The blink runnable and startBlink depend on that cached
     * view.
     */
    private void setCurrentTime(String timeText) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(com.mivorio.dev805483.app912635.R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView) findViewById(com.mivorio.dev805483.app912635.R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(timeText);
        }
    }

    /**
     * Looks the bar up on every call. Its values come from the service when it is prepared on the
     * shown track, and from the cache's saved position otherwise. The seek listener and play state
     * are then set.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(com.mivorio.dev805483.app912635.R.id.seekbar);
        if (this.seekBar != null && this.audioService != null) {
            boolean differentTrack = this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || this.audioService.currentIndex != this.currentTrackIndex;
            if (this.audioService.isPrepared() && !differentTrack) {
                // The service reports the real duration in milliseconds, which may differ from the
                // duration the playlist item carries.
                this.seekBar.setMax(this.audioService.getDuration());
                int pos = this.audioService.getCurrentPosition();
                if (pos > 0) {
                    this.seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.formatMillis(pos));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = this.audioService.getDuration();
                setTotalTime(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");
                if (this.audioService.isPlaying()) {
                    // Starts the one-second position polling while playing.
                    this.seekBar.postDelayed(this.positionUpdater, 1000L);
                }
            } else {
                AudioItem current = this.playlist != null ? this.playlist.getItem(this.currentTrackIndex) : null;
                if (this.cacheService == null || current == null) {
                    // Without a cache service or an item, only the bar is reset; the time text
                    // keeps its old value.
                    this.seekBar.setProgress(0);
                } else {
                    int pos = this.cacheService.getProgress(current.url);
                    if (pos > 0) {
                        this.seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatMillis(pos));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags count. The service seeks only when it is on this track, but
                    // the position is saved in the cache in any case, so the next play starts
                    // there through getSeekPosition.
                    if (fromUser && Podcast_1626918963_fdada2ce67_Episode.this.audioService != null) {
                        boolean matching = Podcast_1626918963_fdada2ce67_Episode.this.playlist != null && Podcast_1626918963_fdada2ce67_Episode.this.playlist.isSamePlaylist(Podcast_1626918963_fdada2ce67_Episode.this.audioService.getPlaylist()) && Podcast_1626918963_fdada2ce67_Episode.this.audioService.currentIndex == Podcast_1626918963_fdada2ce67_Episode.this.currentTrackIndex;
                        if (matching) {
                            Podcast_1626918963_fdada2ce67_Episode.this.audioService.seekTo(progress);
                        }
                        Podcast_1626918963_fdada2ce67_Episode.this.setCurrentTime(TimeFormatter.formatMillis(progress));
                        if (Podcast_1626918963_fdada2ce67_Episode.this.cacheService != null) {
                            Podcast_1626918963_fdada2ce67_Episode.this.cacheService.setProgress2(Podcast_1626918963_fdada2ce67_Episode.this.getCurrentFileName(), progress);
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Pause is shown only when the service is playing and is on the shown track.
            setPlayingState(this.audioService.isPlaying() && !differentTrack);
        }
    }

    private boolean isCurrentFile(String filename) {
        String currentFilename = getCurrentFileName();
        // Null or empty names never match, even when the shown item has no URL.
        return filename != null && filename.length() > 0 && filename.equals(currentFilename);
    }

    private void updateCacheStatus(String filename) {
        if (this.cacheService != null) {
            showCacheState(this.cacheService.getStatus(filename));
        }
    }

    /**
     * Acts only when the service is on the shown track. The cache records PAUSED before the PAUSE
     * intent goes out, so the cache status matches right away.
     */
    private void pausePlayback() {
        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentIndex == this.currentTrackIndex) {
            if (this.cacheService != null) {
                this.cacheService.setStatus(getCurrentFileName(), CacheItem.CacheState.PAUSED);
            }
            Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    private void stopPlayback() {
        // Stops whenever the service holds this playlist, even when it is on a different track
        // than the one shown.
        if (isPlayingCurrentPlaylist()) {
            Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.STOP", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Seeks the service to 0 and clears the saved position of the playlist's current item, which
     * is the playing one and may not be the one shown. The bar is reset only when the shown track
     * is the one playing.
     */
    private void restartPlayback() {
        if (isPlayingCurrentPlaylist()) {
            this.audioService.seekTo(0);
            if (this.cacheService != null && this.playlist != null) {
                AudioItem curr = this.playlist.getCurrentItem();
                if (curr != null) {
                    this.cacheService.setProgress2(curr.url, 0);
                }
            }
            if (getSeekBar() != null && isPlayingCurrentTrack()) {
                this.seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
        }
    }

    private void showPreferences() {
        Intent intent = new Intent(this, PodcastPreferences.class);
        startActivity(intent);
    }

    /**
     * Builds the shared text as the title, an optional "(artist, album, date)" part and the URL.
     * Example: title "Ep 5", artist "A", no album and a parsable date gives "Ep 5 (A, <date>)
     * <url>". Without a playlist, the activity title is shared.
     */
    private void shareTrack() {
        String shareText = "";
        String title = getTitle().toString();
        if (this.playlist != null) {
            AudioItem audioItem = this.playlist.getItem(this.currentTrackIndex);
            if (audioItem != null) {
                String trackText = audioItem.title;
                String artistText = audioItem.artist;
                String albumText = audioItem.album;
                String dateText = audioItem.pubDate;
                boolean hasArtist = artistText != null && artistText.length() > 0;
                boolean hasAlbum = albumText != null && albumText.length() > 0;
                boolean hasDate = dateText != null && dateText.length() > 0;
                if (hasArtist || hasAlbum || hasDate) {
                    String details = trackText + " (";
                    if (hasArtist) {
                        String artistDetails = details + artistText;
                        if (hasAlbum) {
                            artistDetails = artistDetails + ", " + albumText;
                        }
                        if (hasDate) {
                            // An unparsable date is dropped from the details rather than shown
                            // raw.
                            Date releaseDate = DateParser.parse(dateText);
                            if (releaseDate != null) {
                                details = artistDetails + ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), 524304);
                            } else {
                                details = artistDetails;
                            }
                        } else {
                            details = artistDetails;
                        }
                    } else if (hasAlbum) {
                        details = details + albumText;
                        if (hasDate) {
                            Date releaseDate = DateParser.parse(dateText);
                            if (releaseDate != null) {
                                details = details + ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), 524304);
                            }
                        }
                    } else if (hasDate) {
                        Date releaseDate = DateParser.parse(dateText);
                        if (releaseDate != null) {
                            details = details + DateUtils.formatDateTime(this, releaseDate.getTime(), 524304);
                        }
                    }
                    trackText = details + ")";
                }
                String prefix = trackText + " ";
                shareText = prefix + audioItem.url;
            }
            // With a playlist, the built text replaces the activity title, even when no item
            // exists at the shown index.
            title = shareText;
        }
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        // The text is wrapped in the "listening to" string and sent as plain text to any app that
        // accepts it.
        intent.putExtra("android.intent.extra.TEXT", getString(com.mivorio.dev805483.app912635.R.string.listening_to, new Object[]{title}));
        startActivity(intent);
    }

    /**
     * The broadcast manager is created first, because onStart registers with it. Then the controls
     * are inflated, the buttons wired up and the track index restored. The ad, volume stream and
     * colors come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.mivorio.dev805483.app912635.R.string.Podcast_1626918963_fdada2ce67_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(com.mivorio.dev805483.app912635.R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(com.mivorio.dev805483.app912635.R.layout.episode_controls);
            // The inflated root keeps the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden so it takes no space.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(com.mivorio.dev805483.app912635.R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            // The context menu opens on a long press of play, pause or the buttons area.
            registerForContextMenu(this.playButton);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(com.mivorio.dev805483.app912635.R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            registerForContextMenu(this.pauseButton);
        }
        if (this.buttonsView == null) {
            this.buttonsView = findViewById(com.mivorio.dev805483.app912635.R.id.buttons);
        }
        if (this.buttonsView != null) {
            registerForContextMenu(this.buttonsView);
        }
        if (this.podcastId == -1) {
            // The podcast's index is resolved from its screen class name; it labels the analytics
            // events in loadTrack.
            this.podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev805483.app912635.Podcast_1626918963_fdada2ce67");
        }
        // The saved index is restored here. The track is loaded only if a playlist is already set;
        // otherwise onStart loads it with this index.
        if (savedInstanceState != null) {
            this.currentTrackIndex = savedInstanceState.getInt("Track");
            if (this.playlist != null && this.currentTrackIndex != -1) {
                loadTrack(this.currentTrackIndex);
            }
        }
        // Applies the intent's TRACK_INDEX when a playlist is set but no index was restored.
        if (this.playlist != null && this.currentTrackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast_1626918963_fdada2ce67_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackIndex);
            }
        }
        AdManager.loadContentAd(this, (LinearLayout) findViewById(com.mivorio.dev805483.app912635.R.id.contentAdLayout));
        // 3 is AudioManager's music stream, so the hardware volume keys change playback volume on
        // this screen.
        setVolumeControlStream(3);
        // -1 makes applyColor read the color from the toolbar theme until the swatch arrives.
        applyColor(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int tintColor, int bodyTextColor) {
        // A tint of -1 means there is no swatch color, so the backgrounds stay as they are. The
        // body text color is applied in any case, and -1 there also falls back to the theme.
        if (tintColor != -1) {
            this.toolbarColor = tintColor;
            LinearLayout controls = (LinearLayout) findViewById(com.mivorio.dev805483.app912635.R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
            LinearLayout header = (LinearLayout) findViewById(com.mivorio.dev805483.app912635.R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColor(bodyTextColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again once the delayed ad load fires.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(com.mivorio.dev805483.app912635.R.id.contentAdLayout));
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // The new intent is stored, so later getIntent calls see it. The current playlist
            // replaces the old one only when the manager has one.
            setIntent(intent);
            Playlist playlist = Podcast_1626918963_fdada2ce67_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                this.playlist = playlist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            // Without a TRACK_INDEX, the screen keeps the track it shows.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
    }

    // Lets the elapsed time blink, as while playback is paused.
    private void stopBlink() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    // Ends the blinking and leaves the elapsed time visible.
    private void startBlink() {
        if (this.blinkTimer != null && this.timeCurrentView != null) {
            this.blinkTimer.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the bar and the time back to the start. The position saved in the cache is left as it
     * is.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(com.mivorio.dev805483.app912635.R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Writes any text, such as buffering or download progress, that is not a plain cache-state
     * label.
     */
    private void setStatusText(String statusText) {
        if (this.statusView == null) {
            this.statusView = (TextView) findViewById(com.mivorio.dev805483.app912635.R.id.status_text);
        }
        if (this.statusView != null) {
            this.statusView.setText(statusText);
        }
    }

    /**
     * Hides the download progress bar.
     */
    private void hideDownloadProgress() {
        if (this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar) findViewById(com.mivorio.dev805483.app912635.R.id.download_progress);
        }
        if (this.downloadProgress != null) {
            this.downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Visible when the service plays this playlist but is on another track, so the item offers a
     * jump to it. The menu is rebuilt only when the visibility changes.
     */
    private void updateGotoItem() {
        if (this.goToCurrentTrackItem != null) {
            boolean oldVisible = this.goToCurrentTrackItem.isVisible();
            boolean newVisible = this.audioService != null && this.currentTrackIndex != -1 && isPlayingCurrentPlaylist() && !isCurrentTrack();
            if (oldVisible != newVisible) {
                this.goToCurrentTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stored under "Track" and read back in onCreate.
        savedInstanceState.putInt("Track", this.currentTrackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Keeps references to the items whose visibility updateCacheMenuItems and updateGotoItem
     * change later. The share item is either pinned to the toolbar with its icon or removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev805483.app912635.R.menu.podcast_episode_options_menu, menu);
        this.goToCurrentTrackItem = menu.findItem(com.mivorio.dev805483.app912635.R.id.goto_current_track);
        this.downloadItem = menu.findItem(com.mivorio.dev805483.app912635.R.id.download);
        this.cancelDownloadItem = menu.findItem(com.mivorio.dev805483.app912635.R.id.cancel_download);
        this.deleteItem = menu.findItem(com.mivorio.dev805483.app912635.R.id.delete);
        if (this.shareEnabled) {
            MenuItem item = menu.findItem(com.mivorio.dev805483.app912635.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.mivorio.dev805483.app912635.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.mivorio.dev805483.app912635.R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // "Go to current track" shows when the service holds this playlist, has a current index
        // and that index differs from the shown track.
        if (this.goToCurrentTrackItem != null) {
            if (this.playlist != null && this.audioService != null) {
                boolean playing = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int playingIndex = this.playlist.getCurrentIndex();
                this.goToCurrentTrackItem.setVisible(playing && playingIndex != -1 && playingIndex != this.currentTrackIndex);
            } else {
                this.goToCurrentTrackItem.setVisible(false);
            }
        }
        // The download items depend on the static switch, a bound cache service and a playlist.
        // Otherwise all three are hidden.
        if (downloadEnabled && this.cacheService != null && this.playlist != null) {
            String filename = getCurrentFileName();
            AudioItem audioItem = this.playlist.getItem(this.currentTrackIndex);
            boolean isDownloadable = (audioItem == null || !audioItem.isRemote() || this.cacheService.hasCachedFile(filename)) ? false : true;
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(isDownloadable && canDownload(filename));
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(filename));
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(audioItem != null && audioItem.isRemote() && this.cacheService.hasCachedFile(getCurrentFileName()));
            }
        } else {
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int messageId;
        switch (item.getItemId()) {
            // Jumps to the playlist's current track. If there is no current index or no playlist,
            // only a toast explains why.
            case com.mivorio.dev805483.app912635.R.id.goto_current_track:
                if (this.playlist != null) {
                    int index = this.playlist.getCurrentIndex();
                    if (index != -1) {
                        loadTrack(index);
                        return true;
                    }
                    messageId = com.mivorio.dev805483.app912635.R.string.no_current_track;
                } else {
                    messageId = com.mivorio.dev805483.app912635.R.string.error_no_playlist;
                }
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                return true;
            case com.mivorio.dev805483.app912635.R.id.share:
                shareTrack();
                return true;
            case com.mivorio.dev805483.app912635.R.id.preferences:
                showPreferences();
                return true;
            // With the cache service bound, it downloads directly. Otherwise a DOWNLOAD intent
            // with AUTOPLAY false starts the service to do it.
            case com.mivorio.dev805483.app912635.R.id.download:
                if (this.cacheService != null) {
                    this.cacheService.download(getCurrentFileName(), false);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFileName());
                    downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            // Cancelling needs the bound service; without it the tap does nothing.
            case com.mivorio.dev805483.app912635.R.id.cancel_download:
                if (this.cacheService != null) {
                    this.cacheService.cancelDownload(getCurrentFileName());
                }
                return true;
            // Deletes through the bound service, or through a DELETE intent when unbound.
            case com.mivorio.dev805483.app912635.R.id.delete:
                if (this.cacheService != null) {
                    this.cacheService.deleteFile(getCurrentFileName());
                } else {
                    Intent deleteIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFileName());
                    startService(deleteIntent);
                }
                return true;
            case com.mivorio.dev805483.app912635.R.id.rewind:
                restartPlayback();
                return true;
            case com.mivorio.dev805483.app912635.R.id.stop:
                stopPlayback();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Ids 11 to 19 link the entries built here to onContextItemSelected. Remote uncached files get
     * download, cancel, stream, pause and stop entries. Other files get play, pause and stop.
     * Rewind and delete are added in both cases.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(com.mivorio.dev805483.app912635.R.string.audio_context_menu_title);
        if (this.cacheService != null && this.playlist != null) {
            AudioItem audioItem = this.playlist.getItem(this.currentTrackIndex);
            if (audioItem != null && audioItem.isRemote() && !this.cacheService.hasCachedFile(getCurrentFileName())) {
                if (downloadEnabled && canDownload(getCurrentFileName())) {
                    addMenuItem(menu, 11, com.mivorio.dev805483.app912635.R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, com.mivorio.dev805483.app912635.R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileName())) {
                    addMenuItem(menu, 13, com.mivorio.dev805483.app912635.R.string.audio_context_menu_cancel_download);
                }
                String filename = getCurrentFileName();
                boolean canStream = false;
                if (this.cacheService != null) {
                    CacheItem.CacheState state = this.cacheService.getStatus(filename);
                    // Streaming is offered only when the file is not already streaming,
                    // downloading, downloaded, playing or paused.
                    canStream = state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING && state != CacheItem.CacheState.PAUSED;
                }
                if (canStream) {
                    addMenuItem(menu, 14, com.mivorio.dev805483.app912635.R.string.audio_context_menu_stream);
                }
                // isPlayingCurrentTrack being true guarantees audioService is non-null before
                // isPlaying is called.
                if (isPlayingCurrentTrack() && this.audioService.isPlaying()) {
                    addMenuItem(menu, 16, com.mivorio.dev805483.app912635.R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    addMenuItem(menu, 17, com.mivorio.dev805483.app912635.R.string.audio_context_menu_stop);
                }
            } else if (this.audioService == null) {
                // With no service, isPlayingCurrentTrack is false, so Play is always added without
                // calling the service.
                if (!isPlayingCurrentTrack() || !this.audioService.isPlaying()) {
                    addMenuItem(menu, 15, com.mivorio.dev805483.app912635.R.string.audio_context_menu_play);
                }
            } else {
                if (!isPlayingCurrentTrack() || !this.audioService.isPlaying()) {
                    addMenuItem(menu, 15, com.mivorio.dev805483.app912635.R.string.audio_context_menu_play);
                }
                if (isPlayingCurrentTrack() && this.audioService.isPlaying()) {
                    addMenuItem(menu, 16, com.mivorio.dev805483.app912635.R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    addMenuItem(menu, 17, com.mivorio.dev805483.app912635.R.string.audio_context_menu_stop);
                }
            }
            // Rewind appears only when the bar has moved past the start.
            if (this.seekBar != null && this.seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, com.mivorio.dev805483.app912635.R.string.audio_context_menu_rewind);
            }
            // Delete appears for any file the cache holds.
            if (this.cacheService.hasCachedFile(getCurrentFileName())) {
                addMenuItem(menu, 19, com.mivorio.dev805483.app912635.R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        PendingIntent playPendingIntent;
        switch (item.getItemId()) {
            case 11:
                if (this.playlist != null) {
                    AudioItem curr = this.playlist.getItem(this.currentTrackIndex);
                    if (curr != null) {
                        // Each play-after-download pending intent gets a fresh request code, so it
                        // does not replace an earlier one with equal intents.
                        int requestCode = IdGenerator.nextId();
                        // The pending intent carries the playlist, index and title, so the
                        // download can start playback of this track when it ends.
                        playPendingIntent = Podcast_1626918963_fdada2ce67.buildPlayPendingIntent(this, this.playlist, this.currentTrackIndex, curr.title, requestCode);
                        if (this.cacheService != null) {
                            this.cacheService.downloadWithOptions(getCurrentFileName(), false, true, playPendingIntent);
                        } else {
                            // Without a bound service, the same request goes as a DOWNLOAD intent
                            // with AUTOPLAY true and the pending intent attached.
                            Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFileName());
                            downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Podcast Episode", "Play", "Podcast_1626918963_fdada2ce67");
                        return true;
                    }
                }
                return true;
            case 12:
                if (this.cacheService != null) {
                    this.cacheService.download(getCurrentFileName(), false);
                } else {
                    Intent playIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    playIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFileName());
                    playIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                    startService(playIntent);
                }
                return true;
            case 13:
                if (this.cacheService != null) {
                    this.cacheService.cancelDownload(getCurrentFileName());
                }
                return true;
            case 14:
                // The stream entry always streams, whatever the player preference says.
                playTrack(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast_1626918963_fdada2ce67");
                return true;
            case 15:
                // The play entry follows the player preference, like a tap on play.
                PlayerType currentPlayerType = this.playerType;
                playTrack(currentPlayerType);
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast_1626918963_fdada2ce67");
                return true;
            case 16:
                // Pauses only when the shown track is the service's track.
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case 17:
                stopPlayback();
                return true;
            case 18:
                restartPlayback();
                return true;
            case 19:
                if (this.cacheService != null) {
                    this.cacheService.deleteFile(getCurrentFileName());
                } else {
                    Intent deleteIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFileName());
                    startService(deleteIntent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Reports download progress, cancellation and errors for the shown file only. Each of them
     * also updates the download menu items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(Podcast_1626918963_fdada2ce67_Episode.this.getCurrentFileName())) {
                    long bytesReceived = intent.getLongExtra("com.mivorio.dev805483.app912635.extra.PROGRESS_BYTES", 0L);
                    long bytesTotal = intent.getLongExtra("com.mivorio.dev805483.app912635.extra.TOTAL_BYTES", 0L);
                    // With a known total, the status reads "x of y" and the progress bar is shown.
                    // With an unknown total of 0 or less, only the received byte count is written.
                    if (bytesTotal > 0) {
                        String progressText = TimeFormatter.formatDownloadProgress(context, bytesReceived, bytesTotal, context.getString(com.mivorio.dev805483.app912635.R.string.downloading_x_of_y_bytesize));
                        Podcast_1626918963_fdada2ce67_Episode.this.setStatusText(progressText);
                        // Both values are converted with toProgressValue, so the bar's max and
                        // progress use the same scale.
                        int pos = TimeFormatter.toProgressValue(bytesReceived);
                        int total = TimeFormatter.toProgressValue(bytesTotal);
                        if (Podcast_1626918963_fdada2ce67_Episode.this.downloadProgress == null) {
                            Podcast_1626918963_fdada2ce67_Episode.this.downloadProgress = (ProgressBar) Podcast_1626918963_fdada2ce67_Episode.this.findViewById(com.mivorio.dev805483.app912635.R.id.download_progress);
                        }
                        if (Podcast_1626918963_fdada2ce67_Episode.this.downloadProgress != null) {
                            Podcast_1626918963_fdada2ce67_Episode.this.downloadProgress.setMax(total);
                            Podcast_1626918963_fdada2ce67_Episode.this.downloadProgress.setProgress(pos);
                            // The bar stays visible until the received amount reaches the total.
                            // Example: 5 of 10 is visible, 10 of 10 hides it.
                            Podcast_1626918963_fdada2ce67_Episode.this.downloadProgress.setVisibility(pos < total ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String progressText = TimeFormatter.formatDownloadedBytes(context, bytesReceived, context.getString(com.mivorio.dev805483.app912635.R.string.downloading_x_bytesize));
                        Podcast_1626918963_fdada2ce67_Episode.this.setStatusText(progressText);
                    }
                    Podcast_1626918963_fdada2ce67_Episode.this.updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(Podcast_1626918963_fdada2ce67_Episode.this.getCurrentFileName())) {
                    Podcast_1626918963_fdada2ce67_Episode.this.showCacheState(CacheItem.CacheState.CANCELLED);
                    Podcast_1626918963_fdada2ce67_Episode.this.hideDownloadProgress();
                    Podcast_1626918963_fdada2ce67_Episode.this.updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(Podcast_1626918963_fdada2ce67_Episode.this.getCurrentFileName())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                    // A non-empty message from the downloader is shown inside the error string;
                    // otherwise the generic ERROR label is used.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        String statusText = context.getString(com.mivorio.dev805483.app912635.R.string.error_message, new Object[]{errorMessage});
                        Podcast_1626918963_fdada2ce67_Episode.this.setStatusText(statusText);
                    } else {
                        Podcast_1626918963_fdada2ce67_Episode.this.showCacheState(CacheItem.CacheState.ERROR);
                    }
                    Podcast_1626918963_fdada2ce67_Episode.this.hideDownloadProgress();
                    Podcast_1626918963_fdada2ce67_Episode.this.updateCacheMenuItems();
                }
            }
        }
    }

    /**
     * Reflects cache events for the shown file in the status text, the download bar and the menu
     * items. Events for other files are ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int progress;
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
                // Only a load of either of the two cache files used here refreshes the menu items.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1626918963_fdada2ce67_cache.dat"))) {
                    Podcast_1626918963_fdada2ce67_Episode.this.updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (filename == null || filename.length() <= 0 || !filename.equals(Podcast_1626918963_fdada2ce67_Episode.this.getCurrentFileName())) {
                    return;
                }
                Podcast_1626918963_fdada2ce67_Episode.this.updateCacheMenuItems();
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (filename == null || filename.length() <= 0 || !filename.equals(Podcast_1626918963_fdada2ce67_Episode.this.getCurrentFileName())) {
                    return;
                }
                Podcast_1626918963_fdada2ce67_Episode.this.hideDownloadProgress();
                Podcast_1626918963_fdada2ce67_Episode.this.updateCacheMenuItems();
                CacheItem.CacheState newState = CacheItem.CacheState.DOWNLOADED;
                Podcast_1626918963_fdada2ce67_Episode.this.showCacheState(newState);
                // The file is recorded as DOWNLOADED. While the audio service is on this track, its
                // current position is stored with that state; otherwise only the state is stored.
                if (Podcast_1626918963_fdada2ce67_Episode.this.cacheService != null && Podcast_1626918963_fdada2ce67_Episode.this.playlist != null) {
                    if (Podcast_1626918963_fdada2ce67_Episode.this.isPlayingCurrentTrack()) {
                        progress = Podcast_1626918963_fdada2ce67_Episode.this.audioService.getCurrentPosition();
                    } else {
                        // -1 marks that the service is not on this track, so the saved position is
                        // left untouched.
                        progress = -1;
                    }
                    if (progress != -1) {
                        Podcast_1626918963_fdada2ce67_Episode.this.cacheService.setProgressAndStatus(filename, progress, newState);
                    } else {
                        Podcast_1626918963_fdada2ce67_Episode.this.cacheService.setStatus(filename, newState);
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (filename == null || filename.length() <= 0 || !filename.equals(Podcast_1626918963_fdada2ce67_Episode.this.getCurrentFileName())) {
                    return;
                }
                // "Deleted" is shown first. After 4.5 seconds the status falls back to the current
                // playback state, or to the cache status when nothing is playing.
                Podcast_1626918963_fdada2ce67_Episode.this.setStatusText(context.getString(com.mivorio.dev805483.app912635.R.string.status_deleted));
                if (Podcast_1626918963_fdada2ce67_Episode.this.handler != null) {
                    Podcast_1626918963_fdada2ce67_Episode.this.handler.postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            // Fields are read when the runnable runs. If the screen was stopped
                            // meanwhile, both services are null and only the menu items are
                            // updated.
                            if (Podcast_1626918963_fdada2ce67_Episode.this.audioService != null) {
                                if (Podcast_1626918963_fdada2ce67_Episode.this.audioService.isPlaying()) {
                                    Podcast_1626918963_fdada2ce67_Episode.this.showCacheState(CacheItem.CacheState.PLAYING);
                                } else if (Podcast_1626918963_fdada2ce67_Episode.this.audioService.isPaused()) {
                                    Podcast_1626918963_fdada2ce67_Episode.this.showCacheState(CacheItem.CacheState.PAUSED);
                                } else if (Podcast_1626918963_fdada2ce67_Episode.this.cacheService != null) {
                                    CacheItem.CacheState currentCacheState = Podcast_1626918963_fdada2ce67_Episode.this.cacheService.getStatus(Podcast_1626918963_fdada2ce67_Episode.this.getCurrentFileName());
                                    Podcast_1626918963_fdada2ce67_Episode.this.showCacheState(currentCacheState);
                                }
                            } else if (Podcast_1626918963_fdada2ce67_Episode.this.cacheService != null) {
                                CacheItem.CacheState currentCacheState = Podcast_1626918963_fdada2ce67_Episode.this.cacheService.getStatus(Podcast_1626918963_fdada2ce67_Episode.this.getCurrentFileName());
                                Podcast_1626918963_fdada2ce67_Episode.this.showCacheState(currentCacheState);
                            }
                            Podcast_1626918963_fdada2ce67_Episode.this.updateCacheMenuItems();
                        }
                    }, 4500L);
                }
                // A toast confirms the deletion even while the status text still reads "deleted".
                Toast.makeText(Podcast_1626918963_fdada2ce67_Episode.this, context.getString(com.mivorio.dev805483.app912635.R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                // Cancellation shows the CANCELLED label and refreshes the menu, so download is
                // offered again.
                if (filename == null || filename.length() <= 0 || !filename.equals(Podcast_1626918963_fdada2ce67_Episode.this.getCurrentFileName())) {
                    return;
                }
                Podcast_1626918963_fdada2ce67_Episode.this.showCacheState(CacheItem.CacheState.CANCELLED);
                Podcast_1626918963_fdada2ce67_Episode.this.updateCacheMenuItems();
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (filename == null || filename.length() <= 0 || !filename.equals(Podcast_1626918963_fdada2ce67_Episode.this.getCurrentFileName())) {
                    return;
                }
                String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                // A non-empty message from the cache is shown inside the error string; otherwise
                // the generic ERROR label is used.
                if (errorMessage != null && errorMessage.length() > 0) {
                    String statusText = context.getString(com.mivorio.dev805483.app912635.R.string.error_message, new Object[]{errorMessage});
                    Podcast_1626918963_fdada2ce67_Episode.this.setStatusText(statusText);
                } else {
                    Podcast_1626918963_fdada2ce67_Episode.this.showCacheState(CacheItem.CacheState.ERROR);
                }
                Podcast_1626918963_fdada2ce67_Episode.this.updateCacheMenuItems();
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Status changes name the file under FILE, not FROM_URI. The state string is
                // turned back into the enum with valueOf.
                String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");
                if (filename == null || filename.length() <= 0 || !filename.equals(Podcast_1626918963_fdada2ce67_Episode.this.getCurrentFileName())) {
                    return;
                }
                String state = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATUS");
                if (state != null) {
                    CacheItem.CacheState newState = CacheItem.CacheState.valueOf(state);
                    Podcast_1626918963_fdada2ce67_Episode.this.showCacheState(newState);
                    Podcast_1626918963_fdada2ce67_Episode.this.updateCacheMenuItems();
                }
            }
        }
    }
}
