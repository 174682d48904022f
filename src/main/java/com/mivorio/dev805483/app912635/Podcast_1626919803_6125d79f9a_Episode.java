/*
 * Shows one episode of a podcast playlist and drives its playback and offline download through two
 * bound services, an audio player service and an audio cache service. onStart resolves the
 * playlist and track, binds both services and registers three local broadcast receivers; onStop
 * saves the cache, unbinds and unregisters, so the service references are only non-null between
 * those calls. The connection callbacks, the receivers and the click and menu handlers all feed
 * shared helpers that refresh the seek bar, play/pause buttons, status text and download menu
 * items for the track at trackIndex. Playback positions are kept in milliseconds and copied into
 * the cache service under the item's URL, so a position survives while another track plays.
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

public class Podcast_1626919803_6125d79f9a_Episode extends MivorioActivity {
    /**
     * Tint for the play/pause icons and the time, status, track and date texts; it starts at the
     * constructor's value and applyToolbarColor replaces it from the theme or from the toolbar
     * swatch.
     */
    private int toolbarIconColor;
    /**
     * Blink phase for the current-time view; the blink runnable reads it and then flips it on
     * every tick.
     */
    private boolean timeVisible;
    /**
     * Stays -1 until onCreate looks it up, and is then used only to build the analytics label in
     * showTrack.
     */
    int podcastId;
    /**
     * Index into currentPlaylist of the episode on screen; -1 means none is shown yet. It is saved
     * under "Track" and restored in onCreate.
     */
    private int trackIndex;
    /**
     * Set true by the constructor, so onCreateOptionsMenu always pins the share item rather than
     * removing it.
     */
    private boolean showShareItem;
    /**
     * playerBound is set only once onServiceConnected gets a live service; playerBindPending is
     * set as soon as bindService is requested, so onStart does not bind a second time before the
     * callback arrives. onStop clears both.
     */
    private boolean playerBound;
    private boolean playerBindPending;
    /**
     * Non-null only between a successful connection and onServiceDisconnected or onStop, so every
     * helper checks it before use.
     */
    private AudioService audioService;
    /**
     * Same pair of flags as for the player, for the cache service connection.
     */
    private boolean cacheBound;
    private boolean cacheBindPending;
    private AudioCacheService cacheService;
    private LocalBroadcastManager broadcastManager;
    /**
     * The playlist this screen shows; it comes from the playlist manager or is adopted from the
     * audio service, and isSameAs against the service's playlist decides whether this screen's
     * track is the one playing.
     */
    private Playlist currentPlaylist;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Options menu items captured in onCreateOptionsMenu; they are null until the menu is built,
     * so the update helpers test them first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Defaults to STREAM and is refreshed from the preferences in every onStart; the play button
     * and context item 15 pass it to playTrack.
     */
    private PlayerType playerType;
    private SeekBar seekBar;
    /**
     * Finds the seek bar on first use and caches it; onStop clears the cache and updateSeekBar
     * overwrites it, so the view is looked up again after a restart.
     */
    private SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return this.seekBar;
    }
    /**
     * Used to post the delayed status restore after a cached file is deleted.
     */
    private final Handler handler;
    private TextView statusView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ProgressBar downloadProgress;
    private int toolbarColor;
    /**
     * Static and true from the start; it gates the download entries of both the context menu and
     * the options menu.
     */
    private static boolean downloadsEnabled = true;
    private PlayClickListener playClickListener;
    private PauseClickListener pauseClickListener;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer blinkTimer;
    /**
     * Refreshes the seek bar once a second while this track plays; it reschedules itself, see the
     * run method below.
     */
    private Runnable progressUpdater;
    /**
     * One checker shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1626919803_6125d79f9a_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    public Podcast_1626919803_6125d79f9a_Episode() {
        this.playerType = PlayerType.STREAM;
        this.playerBindPending = false;
        this.cacheBindPending = false;
        this.showShareItem = true;
        this.handler = new Handler();
        // Fixed default tint used until applyToolbarColor resolves one from the theme or the
        // swatch.
        this.toolbarIconColor = -536870913;
        // The byte argument only selects the non-private constructor of each listener; its value
        // is not read.
        this.playClickListener = new PlayClickListener((byte) 0);
        this.pauseClickListener = new PauseClickListener((byte) 0);
        // -1 in both fields means not known yet: onCreate fills podcastId, and trackIndex is
        // filled from saved state or the launching intent.
        this.trackIndex = -1;
        this.podcastId = -1;
        // Reconciles this screen's playlist with whatever the audio service holds once the binding
        // completes.
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The binder must be the app's ServiceBinder; the service comes from its
                // serviceRef, and a null result leaves the screen unbound.
                ServiceBinder binder = (ServiceBinder) service;
                Podcast_1626919803_6125d79f9a_Episode.this.audioService = (AudioService) binder.serviceRef.get();
                if (Podcast_1626919803_6125d79f9a_Episode.this.audioService == null) {
                    return;
                }
                Podcast_1626919803_6125d79f9a_Episode.this.playerBound = true;
                Podcast_1626919803_6125d79f9a_Episode.this.updateSeekBar();
                // With a playlist of its own, the screen hands it to the service only if that does
                // not disturb other playback.
                if (Podcast_1626919803_6125d79f9a_Episode.this.currentPlaylist != null) {
                    Playlist playlist = Podcast_1626919803_6125d79f9a_Episode.this.audioService.getPlaylist();
                    // An empty or missing service playlist is replaced by this screen's playlist,
                    // marked with player type 2.
                    if (playlist == null || playlist.size() == 0) {
                        Podcast_1626919803_6125d79f9a_Episode.this.audioService.setPlaylist(Podcast_1626919803_6125d79f9a_Episode.this.currentPlaylist);
                        Podcast_1626919803_6125d79f9a_Episode.this.audioService.playerType = 2;
                    } else if (Podcast_1626919803_6125d79f9a_Episode.this.currentPlaylist.isSameAs(playlist)) {
                        Podcast_1626919803_6125d79f9a_Episode.this.currentPlaylist = playlist;
                    } else if (playlist.state != AudioService.PlaybackState.Preparing && playlist.state != AudioService.PlaybackState.Playing && playlist.state != AudioService.PlaybackState.Paused) {
                        Podcast_1626919803_6125d79f9a_Episode.this.audioService.setPlaylist(Podcast_1626919803_6125d79f9a_Episode.this.currentPlaylist);
                        Podcast_1626919803_6125d79f9a_Episode.this.audioService.playerType = 2;
                    }
                    Podcast_1626919803_6125d79f9a_Episode.this.supportInvalidateOptionsMenu();
                    // If the service is paused on this screen's track, and the playlist's current
                    // item matches the service's current item, the time starts blinking to show
                    // the paused state.
                    if (Podcast_1626919803_6125d79f9a_Episode.this.audioService != null && Podcast_1626919803_6125d79f9a_Episode.this.currentPlaylist.getCurrentIndex() == Podcast_1626919803_6125d79f9a_Episode.this.trackIndex && Podcast_1626919803_6125d79f9a_Episode.this.audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem audioItem = Podcast_1626919803_6125d79f9a_Episode.this.currentPlaylist.getCurrentItem();
                        if (audioItem != null && audioItem.isSameAs(Podcast_1626919803_6125d79f9a_Episode.this.audioService.getCurrentItem())) {
                            Podcast_1626919803_6125d79f9a_Episode.this.startBlink();
                            return;
                        }
                        return;
                    }
                    return;
                }
                // Without a playlist of its own, the screen adopts the service's non-empty type-2
                // playlist, but only if that playlist was started from this activity, matched by
                // class name or by sourceName.
                Playlist playlist2 = Podcast_1626919803_6125d79f9a_Episode.this.audioService.getPlaylist();
                if (playlist2 != null && playlist2.size() > 0 && Podcast_1626919803_6125d79f9a_Episode.this.audioService.getPlayerType() == 2) {
                    String activityName = Podcast_1626919803_6125d79f9a_Episode.this.getClass().getName();
                    if (activityName.equals(playlist2.sourceClassName) || activityName.contains(playlist2.sourceName)) {
                        Podcast_1626919803_6125d79f9a_Episode.this.currentPlaylist = playlist2;
                        Podcast_1626919803_6125d79f9a_Episode.this.showTrack(Podcast_1626919803_6125d79f9a_Episode.this.currentPlaylist.getCurrentIndex());
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // The flags are cleared here so that later helpers treat the service as absent
                // until a new binding connects.
                Podcast_1626919803_6125d79f9a_Episode.this.playerBound = false;
                Podcast_1626919803_6125d79f9a_Episode.this.audioService = null;
            }
        };
        // Loads the cache data and refreshes the track's status, position and download menu once
        // the cache service is bound.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName classname, IBinder service) {
                ServiceBinder binder = (ServiceBinder) service;
                Podcast_1626919803_6125d79f9a_Episode.this.cacheService = (AudioCacheService) binder.serviceRef.get();
                // The bound flag is set before the reference is checked, so onStop still unbinds
                // even if the service reference came back null.
                Podcast_1626919803_6125d79f9a_Episode.this.cacheBound = true;
                if (Podcast_1626919803_6125d79f9a_Episode.this.cacheService != null) {
                    // Selects the shared cache file and merges this podcast's file into it, the
                    // same pair onStart reloads when the service is already bound.
                    Podcast_1626919803_6125d79f9a_Episode.this.cacheService.selectFile("audio_cache.dat");
                    Podcast_1626919803_6125d79f9a_Episode.this.cacheService.loadAndMerge("Podcast_1626919803_6125d79f9a_cache.dat");
                    if (Podcast_1626919803_6125d79f9a_Episode.this.currentPlaylist != null) {
                        AudioItem audioItem = Podcast_1626919803_6125d79f9a_Episode.this.currentPlaylist.getItem(Podcast_1626919803_6125d79f9a_Episode.this.trackIndex);
                        if (audioItem != null) {
                            Podcast_1626919803_6125d79f9a_Episode.this.updateCacheStatus(audioItem.url);
                            // The saved position is restored only when the audio service is not
                            // playing this track; otherwise it would overwrite the live position
                            // the seek bar shows.
                            boolean playingCurrent = Podcast_1626919803_6125d79f9a_Episode.this.audioService != null && Podcast_1626919803_6125d79f9a_Episode.this.currentPlaylist.isSameAs(Podcast_1626919803_6125d79f9a_Episode.this.audioService.getPlaylist()) && Podcast_1626919803_6125d79f9a_Episode.this.audioService.currentTrackIndex == Podcast_1626919803_6125d79f9a_Episode.this.trackIndex;
                            if (!playingCurrent) {
                                Podcast_1626919803_6125d79f9a_Episode.this.updateSeekFromCache(audioItem.url);
                            }
                        }
                        Podcast_1626919803_6125d79f9a_Episode.this.updateDownloadMenu();
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName classname) {
                Podcast_1626919803_6125d79f9a_Episode.this.cacheBound = false;
                Podcast_1626919803_6125d79f9a_Episode.this.cacheService = null;
            }
        };
        // Toggles the current time view on each tick so it blinks.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Podcast_1626919803_6125d79f9a_Episode.this.timeCurrentView != null) {
                    // timeVisible starts false, so the first tick hides the time and the next
                    // shows it again; stopBlink makes it visible when the blinking ends.
                    if (Podcast_1626919803_6125d79f9a_Episode.this.timeVisible) {
                        Podcast_1626919803_6125d79f9a_Episode.this.timeCurrentView.setVisibility(View.VISIBLE);
                    } else {
                        Podcast_1626919803_6125d79f9a_Episode.this.timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    Podcast_1626919803_6125d79f9a_Episode.this.timeVisible = !Podcast_1626919803_6125d79f9a_Episode.this.timeVisible;
                }
            }
        });
        // Posted on the seek bar's queue by updateSeekBar; it keeps running only while the service
        // plays this screen's track.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // Does nothing without a seek bar or service, or when the service is neither
                // playing nor paused, which ends the loop.
                if (Podcast_1626919803_6125d79f9a_Episode.this.seekBar != null && Podcast_1626919803_6125d79f9a_Episode.this.audioService != null && (Podcast_1626919803_6125d79f9a_Episode.this.audioService.isPlaying() || Podcast_1626919803_6125d79f9a_Episode.this.audioService.isPaused())) {
                    boolean playingCurrent = (Podcast_1626919803_6125d79f9a_Episode.this.currentPlaylist != null && Podcast_1626919803_6125d79f9a_Episode.this.currentPlaylist.isSameAs(Podcast_1626919803_6125d79f9a_Episode.this.audioService.getPlaylist())) && Podcast_1626919803_6125d79f9a_Episode.this.audioService.currentTrackIndex == Podcast_1626919803_6125d79f9a_Episode.this.trackIndex;
                    if (playingCurrent) {
                        int pos = Podcast_1626919803_6125d79f9a_Episode.this.audioService.getCurrentPosition();
                        // A position of 0 or less resets the bar and shows "0:00", matching the
                        // other position helpers.
                        if (pos > 0) {
                            Podcast_1626919803_6125d79f9a_Episode.this.seekBar.setProgress(pos);
                            Podcast_1626919803_6125d79f9a_Episode.this.setCurrentTime(FormatUtils.formatMillis(pos));
                        } else {
                            Podcast_1626919803_6125d79f9a_Episode.this.seekBar.setProgress(0);
                            Podcast_1626919803_6125d79f9a_Episode.this.setCurrentTime("0:00");
                        }
                    }
                    // Reposts itself only while playing, so pausing stops the one-second loop;
                    // updateSeekBar starts it again.
                    if (Podcast_1626919803_6125d79f9a_Episode.this.audioService.isPlaying()) {
                        Podcast_1626919803_6125d79f9a_Episode.this.seekBar.postDelayed(Podcast_1626919803_6125d79f9a_Episode.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Returns the cache service's state for the file, or defaultState when there is no service or
     * the state is NONE. For example, with default PLAYING and a cache state of DOWNLOADED the
     * result is DOWNLOADED.
     */
    private CacheItem.CacheState resolveStatus(String fileName, CacheItem.CacheState defaultState) {
        CacheItem.CacheState state = this.cacheService != null ? this.cacheService.getStatus(fileName) : CacheItem.CacheState.NONE;
        if (state == CacheItem.CacheState.NONE) {
            return defaultState;
        }
        return state;
    }

    /**
     * textColor -1 means resolve the tint from the toolbar theme attribute; if that attribute has
     * no resource, the previous tint is kept. The tint is then applied to each control view that
     * exists.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                this.toolbarIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            this.toolbarIconColor = textColor;
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.toolbarIconColor);
        }
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(this.toolbarIconColor);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.toolbarIconColor);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(this.toolbarIconColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(this.toolbarIconColor);
        }
    }

    /**
     * startService is called first so the player keeps running beyond this binding; if a binding
     * already exists, no new connection callback will run, so the seek bar is refreshed directly.
     */
    private void startPlayback(Intent serviceIntent) {
        startService(serviceIntent);
        if (!this.playerBound) {
            this.playerBindPending = true;
            bindService(serviceIntent, this.playerConnection, BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Adds the entry only if the menu lacks that id, so repeated calls never add the same entry
     * twice.
     */
    private static void addMenuItem(ContextMenu menu, int menuId, int stringResId) {
        MenuItem item = menu.findItem(menuId);
        if (item == null) {
            menu.add(0, menuId, 0, stringResId);
        }
    }

    /**
     * STOPPED and READY clear the text; every other state shows its own label.
     */
    private void setStatusText(CacheItem.CacheState state) {
        if (this.statusView == null) {
            this.statusView = (TextView) findViewById(R.id.status_text);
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
     * Plays the track at trackIndex. Local and bundled items and live streams play directly.
     * Remote, non-live items play from the cache if cached, stream if STREAM is requested, or else
     * start a download flagged for playback. Other items do nothing here.
     */
    private void playTrack(PlayerType requestedType) {
        Intent serviceIntent;
        // Nothing happens without a playlist or when trackIndex is outside it.
        if (this.currentPlaylist == null || !this.currentPlaylist.hasItem(this.trackIndex)) {
            return;
        }
        // The playlist goes to the service before the PLAY intent, so the TRACK_INDEX extra refers
        // to this screen's playlist.
        if (this.audioService != null) {
            this.audioService.setPlaylist(this.currentPlaylist);
            this.audioService.playerType = 2;
            this.audioService.setActive(true);
        }
        AudioItem audioItem2 = this.currentPlaylist.getItem(this.trackIndex);
        if (audioItem2 != null) {
            if (audioItem2.isLocalFile() || audioItem2.isBundled() || audioItem2.isLiveStream()) {
                Intent serviceIntent2 = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                serviceIntent2.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", this.trackIndex);
                serviceIntent2.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
                // The start position is the seek bar's value in milliseconds; it is also saved as
                // the cache progress so the bar shows the same value after a restart.
                int position = getSeekPosition();
                serviceIntent2.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", position);
                if (this.cacheService != null) {
                    this.cacheService.setProgress(audioItem2.url, position);
                }
                setStatusText(CacheItem.CacheState.PLAYING);
                startPlayback(serviceIntent2);
            } else if (!audioItem2.isLiveStream() && audioItem2.isRemote()) {
                // Remote items need the cache service to choose between cached file, stream and
                // download; without it only a toast is shown.
                if (this.cacheService != null) {
                    if (this.cacheService.hasCachedFile(audioItem2.url)) {
                        serviceIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", this.trackIndex);
                        serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
                        int position2 = getSeekPosition();
                        serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", position2);
                        this.cacheService.setProgress(audioItem2.url, position2);
                        // The status reads STREAMING when the service is already streaming this
                        // same file; otherwise it reads PLAYING for the cached copy.
                        if (this.audioService != null && isCurrentFile(this.audioService.getCurrentItem().url) && this.audioService.isStreaming()) {
                            setStatusText(CacheItem.CacheState.STREAMING);
                        } else {
                            setStatusText(CacheItem.CacheState.PLAYING);
                        }
                        startPlayback(serviceIntent);
                    } else if (requestedType == PlayerType.STREAM) {
                        serviceIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", this.trackIndex);
                        serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
                        int position3 = getSeekPosition();
                        serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", position3);
                        this.cacheService.setProgress(audioItem2.url, position3);
                        if (this.audioService != null && isCurrentFile(this.audioService.getCurrentItem().url) && this.audioService.isPlayingLocalFile()) {
                            setStatusText(CacheItem.CacheState.PLAYING);
                        } else {
                            setStatusText(CacheItem.CacheState.STREAMING);
                        }
                        startPlayback(serviceIntent);
                    } else if (isDownloadable(audioItem2.url)) {
                        String filename = audioItem2.url;
                        if (filename != null && filename.length() > 0) {
                            if (NetworkState.isStorageAvailable()) {
                                // The seek position is stored first, so the file starts from it
                                // once the download finishes.
                                this.cacheService.setProgress(audioItem2.url, getSeekPosition());
                                // true asks for playback after the download; a false return means
                                // it could not start, and a toast reports that.
                                if (!this.cacheService.download(filename, true)) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    return;
                                }
                                return;
                            }
                            // Reached only when external storage is unavailable; an empty URL
                            // skips both the download and the toast.
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Shows pause while playing and play otherwise, and points the container's click at the
     * opposite action, so tapping anywhere on the controls toggles playback.
     */
    private void setPlayPauseVisibility(boolean playing) {
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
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
     * False without a cache service or when the file is QUEUED, DOWNLOADING, DOWNLOADED or
     * PLAYING; any other state, NONE included, allows a download.
     */
    private boolean isDownloadable(String fileName) {
        if (this.cacheService == null) {
            return false;
        }
        CacheItem.CacheState status = this.cacheService.getStatus(fileName);
        return (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING || status == CacheItem.CacheState.DOWNLOADED || status == CacheItem.CacheState.PLAYING) ? false : true;
    }

    /**
     * An index with no item is ignored and the previous trackIndex stays; otherwise the header,
     * date, description, cache status, position, total time, menus and play state are refreshed in
     * that order.
     */
    private void showTrack(int index) {
        if (this.currentPlaylist != null) {
            AudioItem audioItem = this.currentPlaylist.getItem(index);
            if (audioItem != null) {
                this.trackIndex = index;
                String title = audioItem.title;
                String desc = audioItem.description;
                String formattedDate = "";
                if (audioItem.date != null && audioItem.date.length() > 0) {
                    // A parsable date is shown relative to now, with minute granularity; an
                    // unparsable one is shown as its raw string.
                    Date date = DateParser.parse(audioItem.date);
                    Date now = new Date();
                    if (date != null) {
                        formattedDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, 327680).toString();
                    } else {
                        formattedDate = audioItem.date;
                    }
                }
                TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }
                TextView trackView = (TextView) findViewById(R.id.track_text);
                if (this.trackIndex != -1 && this.currentPlaylist != null) {
                    // The counter is one-based: trackIndex 2 in a 10-item playlist is formatted
                    // with 3 and 10.
                    String s = getString(R.string.x_of_y, new Object[]{Integer.valueOf(this.trackIndex + 1), Integer.valueOf(this.currentPlaylist.size())});
                    if (trackView != null) {
                        trackView.setText(s);
                        trackView.setVisibility(View.VISIBLE);
                    }
                } else if (trackView != null) {
                    trackView.setVisibility(View.GONE);
                }
                TextView dateView = (TextView) findViewById(R.id.date_text);
                if (formattedDate != null && formattedDate.length() > 0) {
                    if (dateView != null) {
                        dateView.setText(formattedDate);
                        dateView.setVisibility(View.VISIBLE);
                    }
                } else if (dateView != null) {
                    dateView.setVisibility(View.GONE);
                }
                TextView descriptionView = (TextView) findViewById(R.id.description_text);
                if (descriptionView != null) {
                    descriptionView.setText(desc == null ? getString(R.string.no_description) : desc);
                }
                String artist = "";
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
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
                updateCacheStatus(audioItem.url);
                // The download progress bar stays visible only while the file is still
                // downloading.
                if (getCacheStatus(audioItem.url) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // The saved cache position is applied first; the service position replaces it in
                // syncPlaybackState when this track is playing.
                updateSeekFromCache(audioItem.url);
                // The item duration is in seconds and the bar works in milliseconds, so 1800
                // seconds gives a max of 1,800,000.
                if (audioItem.duration > 0) {
                    setTotalTime(FormatUtils.formatSeconds(audioItem.duration));
                    if (getSeekBar() != null) {
                        this.seekBar.setMax(audioItem.duration * 1000);
                    }
                }
                updateGotoItem();
                updateDownloadMenu();
                syncPlaybackState();
                getActivityTitleForAnalytics();
                // The analytics label combines the podcast's activity name with podcastId and is
                // sent with the track title.
                String episode = "Podcast (" + AppUtils.getActivityName(this, this.podcastId) + ")";
                Analytics.trackEvent(episode, "Show Track", title);
            }
        }
    }

    /**
     * True only when both the service and a playlist exist and the service holds the same
     * playlist, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return (this.audioService == null || this.currentPlaylist == null || !this.currentPlaylist.isSameAs(this.audioService.getPlaylist())) ? false : true;
    }

    private boolean isDownloading(String fileName) {
        if (this.cacheService == null) {
            return false;
        }
        CacheItem.CacheState status = this.cacheService.getStatus(fileName);
        return status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Compares the playlist's own current index with the shown track; the service's index is not
     * consulted.
     */
    private boolean isCurrentTrack() {
        return this.currentPlaylist != null && this.currentPlaylist.getCurrentIndex() == this.trackIndex;
    }

    private boolean isQueuedOrDownloading(String fileName) {
        if (this.cacheService == null) {
            return false;
        }
        CacheItem.CacheState status = this.cacheService.getStatus(fileName);
        return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * The strict "this track is playing" test: the service holds the same playlist and its current
     * track index equals trackIndex.
     */
    private boolean isPlayingThisTrack() {
        return this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.isSameAs(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex;
    }

    /**
     * A null or empty name never matches, so broadcasts without a file name, or a screen with no
     * track shown, never count as the current file.
     */
    private boolean isCurrentFile(String fileName) {
        return (fileName == null || fileName.length() <= 0 || !fileName.equals(getCurrentFileName())) ? false : true;
    }

    private CacheItem.CacheState getCacheStatus(String fileName) {
        return this.cacheService != null ? this.cacheService.getStatus(fileName) : CacheItem.CacheState.NONE;
    }

    private void pauseIfPlaying() {
        // Pauses only the track shown here: if the service plays another track or playlist,
        // nothing is sent. The cache status is set to PAUSED before the PAUSE intent goes out.
        boolean playing = this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.isSameAs(this.audioService.getPlaylist()) && this.audioService.currentTrackIndex == this.trackIndex;
        if (playing) {
            if (this.cacheService != null) {
                this.cacheService.setStatus(getCurrentFileName(), CacheItem.CacheState.PAUSED);
            }
            Intent serviceIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(serviceIntent);
        }
    }

    /**
     * 0 when the seek bar is not in the layout.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return this.seekBar.getProgress();
        }
        return 0;
    }

    private void setStatusMessage(String message) {
        if (this.statusView == null) {
            this.statusView = (TextView) findViewById(R.id.status_text);
        }
        if (this.statusView != null) {
            this.statusView.setText(message);
        }
    }

    /**
     * The shown item's URL, which is also its key in the cache service; empty when no playlist or
     * no item at trackIndex.
     */
    private String getCurrentFileName() {
        String filename = "";
        if (this.currentPlaylist != null) {
            AudioItem audioItem = this.currentPlaylist.getItem(this.trackIndex);
            if (audioItem != null) {
                filename = audioItem.url;
            }
        }
        return filename;
    }

    /**
     * Without a cache service the status text is left unchanged.
     */
    private void updateCacheStatus(String filename) {
        if (this.cacheService != null) {
            CacheItem.CacheState status = this.cacheService.getStatus(filename);
            setStatusText(status);
        }
    }

    private void hideDownloadProgress() {
        if (this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (this.downloadProgress != null) {
            this.downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Applies the saved position. A saved position of 0 or less resets the bar to the start.
     */
    private void updateSeekFromCache(String fileName) {
        if (this.cacheService != null) {
            int pos = this.cacheService.getProgress(fileName);
            if (getSeekBar() != null) {
                this.seekBar.setProgress(pos > 0 ? pos : 0);
                setCurrentTime(pos > 0 ? FormatUtils.formatMillis(pos) : "0:00");
            }
        }
    }

    /**
     * The item shows only when the service is bound, a track is shown, the service holds this
     * playlist and the playlist's current track is a different one. The menu is invalidated only
     * when visibility changes, so repeated calls cost nothing.
     */
    private void updateGotoItem() {
        if (this.gotoCurrentTrackItem != null) {
            boolean visible = this.gotoCurrentTrackItem.isVisible();
            boolean show = this.audioService != null && this.trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
            if (visible != show) {
                this.gotoCurrentTrackItem.setVisible(show);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String timeText) {
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(timeText);
        }
    }

    /**
     * A remote item that is not cached counts as streamable. Download shows for streamable,
     * downloadable files, cancel for streamable files in DOWNLOADING, and delete for remote,
     * cached files. Without both a cache service and a playlist all three are hidden, and the menu
     * is invalidated at most once.
     */
    private void updateDownloadMenu() {
        boolean invalidate = false;
        if (this.cacheService != null && this.currentPlaylist != null) {
            String filename = getCurrentFileName();
            AudioItem audioItem = this.currentPlaylist.getItem(this.trackIndex);
            boolean streamable = audioItem != null && audioItem.isRemote() && !this.cacheService.hasCachedFile(filename);
            if (this.downloadItem != null) {
                boolean visible = this.downloadItem.isVisible();
                boolean show = streamable && isDownloadable(filename);
                if (visible != show) {
                    this.downloadItem.setVisible(show);
                    invalidate = true;
                }
            }
            if (this.cancelDownloadItem != null) {
                boolean visible2 = this.cancelDownloadItem.isVisible();
                boolean show2 = streamable && isDownloading(filename);
                if (visible2 != show2) {
                    this.cancelDownloadItem.setVisible(show2);
                    invalidate = true;
                }
            }
            if (this.deleteItem != null) {
                boolean visible3 = this.deleteItem.isVisible();
                boolean show3 = audioItem != null && audioItem.isRemote() && this.cacheService.hasCachedFile(getCurrentFileName());
                if (visible3 != show3) {
                    this.deleteItem.setVisible(show3);
                    invalidate = true;
                }
            }
        } else {
            if (this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                invalidate = true;
            }
            if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if (this.deleteItem != null && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                invalidate = true;
            }
        }
        if (invalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String timeText) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(timeText);
        }
    }

    /**
     * Pulls the state from the bound service, whereas updatePlaybackState is given a state by a
     * broadcast. Pause shows only when the service is playing this track; for any other track the
     * blinking stops and nothing else changes.
     */
    private void syncPlaybackState() {
        if (this.audioService != null) {
            boolean sameTrack = isPlayingThisTrack();
            boolean visible = this.audioService.isPlaying() && sameTrack;
            setPlayPauseVisibility(visible);
            if (!sameTrack) {
                stopBlink();
                return;
            }
            AudioService.PlaybackState state = this.audioService.getState();
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopBlink();
                // The cache state wins over PLAYING unless it is NONE, so a downloaded or
                // streaming file keeps its own label.
                CacheItem.CacheState status = resolveStatus(getCurrentFileName(), CacheItem.CacheState.PLAYING);
                setStatusText(status);
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlink();
                CacheItem.CacheState status2 = CacheItem.CacheState.PAUSED;
                setStatusText(status2);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopBlink();
                CacheItem.CacheState status3 = resolveStatus(getCurrentFileName(), CacheItem.CacheState.STOPPED);
                setStatusText(status3);
            } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlink();
                if (this.currentPlaylist != null) {
                    AudioItem audioItem = this.currentPlaylist.getItem(this.trackIndex);
                    if (audioItem != null && audioItem.isRemote() && (this.cacheService == null || !this.cacheService.hasCachedFile(audioItem.url))) {
                        String status4 = getString(R.string.buffering);
                        setStatusMessage(status4);
                    }
                }
            }
        }
    }

    /**
     * Same mapping as syncPlaybackState, but the caller has already checked that the state belongs
     * to this track, so no service or track test is made here.
     */
    private void updatePlaybackState(AudioService.PlaybackState state) {
        setPlayPauseVisibility(state == AudioService.PlaybackState.Playing);
        if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            stopBlink();
            setStatusText(resolveStatus(getCurrentFileName(), CacheItem.CacheState.PLAYING));
        } else if (state == AudioService.PlaybackState.Paused) {
            startBlink();
            setStatusText(CacheItem.CacheState.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            stopBlink();
            setStatusText(resolveStatus(getCurrentFileName(), CacheItem.CacheState.STOPPED));
        } else if (state == AudioService.PlaybackState.Preparing) {
            stopBlink();
            if (this.currentPlaylist != null) {
                AudioItem audioItem = this.currentPlaylist.getItem(this.trackIndex);
                if (audioItem != null && audioItem.isRemote() && (this.cacheService == null || !this.cacheService.hasCachedFile(audioItem.url))) {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Unlike updateSeekBar, the saved cache progress is left as it is; only the display returns to
     * zero.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Always looks the bar up again. When the service is prepared and playing this track, the max
     * and position come live from it in milliseconds; otherwise the position comes from the
     * cache's saved progress, and without that it is zero.
     */
    private void updateSeekBar() {
        String currentTimeText;
        String totalTimeText;
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null && this.audioService != null) {
            boolean playlistActive = this.currentPlaylist != null && this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
            boolean playingCurrent = false;
            if (playlistActive && this.audioService.currentTrackIndex == this.trackIndex) {
                playingCurrent = true;
            }
            if (this.audioService.isPrepared() && playingCurrent) {
                int maxSecs = this.audioService.getDuration();
                this.seekBar.setMax(maxSecs);
                int pos = this.audioService.getCurrentPosition();
                if (pos > 0) {
                    this.seekBar.setProgress(pos);
                    currentTimeText = FormatUtils.formatMillis(pos);
                } else {
                    this.seekBar.setProgress(0);
                    currentTimeText = "0:00";
                }
                setCurrentTime(currentTimeText);
                int duration = this.audioService.getDuration();
                if (duration > 0) {
                    totalTimeText = FormatUtils.formatMillis(duration);
                } else {
                    totalTimeText = "0:00";
                }
                setTotalTime(totalTimeText);
                if (this.audioService.isPlaying()) {
                    // Starts the one-second refresh loop in progressUpdater, but only while
                    // playing.
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                AudioItem audioItem = null;
                if (this.currentPlaylist != null) {
                    audioItem = this.currentPlaylist.getItem(this.trackIndex);
                }
                if (this.cacheService != null && audioItem != null) {
                    int pos2 = this.cacheService.getProgress(audioItem.url);
                    if (pos2 > 0) {
                        this.seekBar.setProgress(pos2);
                        currentTimeText = FormatUtils.formatMillis(pos2);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTime(currentTimeText);
                } else {
                    this.seekBar.setProgress(0);
                }
            }
            // The listener is reattached on every call and reacts only to user drags: the service
            // seeks only when it is playing this track, but the new position is always saved in
            // the cache, so a later PLAY starts from it through SEEK_TO.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Podcast_1626919803_6125d79f9a_Episode.this.audioService != null) {
                        boolean playingCurrent2 = (Podcast_1626919803_6125d79f9a_Episode.this.currentPlaylist != null && Podcast_1626919803_6125d79f9a_Episode.this.currentPlaylist.isSameAs(Podcast_1626919803_6125d79f9a_Episode.this.audioService.getPlaylist())) && Podcast_1626919803_6125d79f9a_Episode.this.audioService.currentTrackIndex == Podcast_1626919803_6125d79f9a_Episode.this.trackIndex;
                        if (playingCurrent2) {
                            Podcast_1626919803_6125d79f9a_Episode.this.audioService.seekTo(progress);
                        }
                        Podcast_1626919803_6125d79f9a_Episode.this.setCurrentTime(FormatUtils.formatMillis(progress));
                        if (Podcast_1626919803_6125d79f9a_Episode.this.cacheService != null) {
                            Podcast_1626919803_6125d79f9a_Episode.this.cacheService.setProgress(Podcast_1626919803_6125d79f9a_Episode.this.getCurrentFileName(), progress);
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
            setPlayPauseVisibility(this.audioService.isPlaying() && playingCurrent);
        }
    }

    /**
     * Starting is left to BlinkTimer; calling it while already blinking is handled there.
     */
    private void startBlink() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Acts only once the time view has been looked up, and leaves it visible so it is not stuck
     * hidden in mid-blink.
     */
    private void stopBlink() {
        if (this.blinkTimer != null && this.timeCurrentView != null) {
            this.blinkTimer.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inflates the episode controls into the stub, wires the play, pause and container clicks and
     * context menus, resolves the track from saved state or the intent, loads the content ad and
     * applies the theme tint.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1626919803_6125d79f9a_activity_title);
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.episode_controls);
            // The inflated layout keeps its own root id instead of taking the
            // stub's.
            controls.setInflatedId(View.NO_ID);
            View controlsView = controls.inflate();
            if (controlsView == null) {
                controls.setVisibility(View.GONE);
            }
        }
        // Each button also gets the context menu, so a long press on play, pause or the container
        // opens the same actions.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            registerForContextMenu(this.playButton);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            registerForContextMenu(this.pauseButton);
        }
        if (this.buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            registerForContextMenu(this.buttonsView);
        }
        if (this.podcastId == -1) {
            this.podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev805483.app912635.Podcast_1626919803_6125d79f9a");
        }
        // The restored index is shown here only if a playlist already exists; otherwise onStart
        // shows it after resolving the playlist.
        if (savedInstanceState != null) {
            this.trackIndex = savedInstanceState.getInt("Track");
            if (this.currentPlaylist != null && this.trackIndex != -1) {
                showTrack(this.trackIndex);
            }
        }
        if (this.currentPlaylist != null && this.trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                this.currentPlaylist = Podcast_1626919803_6125d79f9a_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
        // Routes the hardware volume keys to the given audio stream while this screen is in front.
        setVolumeControlStream(3);
        // -1 makes applyToolbarColor take the tint from the theme until the toolbar swatch
        // provides one.
        applyToolbarColor(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds the long-press menu from scratch on each open, so it reflects the current cache and
     * playback state. There are three branches: remote items that are not cached, the case of no
     * bound audio service, and everything else.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (this.cacheService != null && this.currentPlaylist != null) {
            AudioItem audioItem = this.currentPlaylist.getItem(this.trackIndex);
            if (audioItem != null && audioItem.isRemote() && !this.cacheService.hasCachedFile(getCurrentFileName())) {
                // Offers download-and-play and download only when downloads are enabled and the
                // file is not already queued, downloading, downloaded or playing.
                if (downloadsEnabled && isDownloadable(getCurrentFileName())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileName())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                String filename = getCurrentFileName();
                CacheItem.CacheState status = this.cacheService != null ? this.cacheService.getStatus(filename) : CacheItem.CacheState.NONE;
                // Stream is offered only when the file is not already streaming, downloading,
                // downloaded, playing or paused.
                boolean busy = status == CacheItem.CacheState.STREAMING || status == CacheItem.CacheState.DOWNLOADING || status == CacheItem.CacheState.DOWNLOADED || status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.PAUSED;
                if (!busy) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isPlayingThisTrack() && this.audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (this.audioService == null) {
                if (!isPlayingThisTrack() || !this.audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isPlayingThisTrack() || !this.audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isPlayingThisTrack() && this.audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Rewind appears only once the bar is past zero.
            if (this.seekBar != null && this.seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            // cacheService is non-null here because of the guard at the top of this block.
            if (this.cacheService.hasCachedFile(getCurrentFileName())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Handles ids 11 to 19 added by onCreateContextMenu. Cases that return directly skip
     * analytics; only case 11 with an item, stream (14) and play (15) reach the "Play" event after
     * the switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent serviceIntent;
        switch (item.getItemId()) {
            case 11:
                if (this.currentPlaylist != null) {
                    AudioItem audioItem = this.currentPlaylist.getItem(this.trackIndex);
                    if (audioItem != null) {
                        // A fresh request code keeps this pending intent apart from the one made
                        // for an earlier track.
                        int requestCode = IdGenerator.nextId();
                        String title = audioItem.title;
                        PendingIntent intent = Podcast_1626919803_6125d79f9a.createPlayPendingIntent(this, this.currentPlaylist, this.trackIndex, title, requestCode);
                        if (this.cacheService != null) {
                            // With the cache service bound, the download is requested directly
                            // with the pending intent; otherwise a DOWNLOAD intent carries the
                            // URL, AUTOPLAY true and the same pending intent, and starts the
                            // service.
                            this.cacheService.downloadWithOptions(getCurrentFileName(), false, true, intent);
                        } else {
                            serviceIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFileName());
                            serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", intent);
                            startService(serviceIntent);
                        }
                        break;
                    }
                }
                return true;
            case 12:
                if (this.cacheService != null) {
                    // Plain download: false asks for no playback afterwards, matching AUTOPLAY
                    // false in the intent fallback.
                    this.cacheService.download(getCurrentFileName(), false);
                } else {
                    serviceIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFileName());
                    serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                return true;
            case 13:
                if (this.cacheService != null) {
                    this.cacheService.cancelDownload(getCurrentFileName());
                }
                return true;
            case 14:
                playTrack(PlayerType.STREAM);
                break;
            case 15:
                playTrack(this.playerType);
                break;
            case 16:
                // pauseIfPlaying repeats this test, so pause only ever affects the track on
                // screen.
                if (isPlayingThisTrack()) {
                    pauseIfPlaying();
                }
                return true;
            case 17:
                // Stop is sent only when the service holds this playlist, whatever track it is on.
                if (isPlaylistActive()) {
                    serviceIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
                return true;
            case 18:
                if (isPlaylistActive()) {
                    // The service seeks to 0, and the progress of the playlist's current item is
                    // reset; the bar is reset only when that item is the one shown here.
                    this.audioService.seekTo(0);
                    if (this.cacheService != null && this.currentPlaylist != null) {
                        AudioItem audioItem2 = this.currentPlaylist.getCurrentItem();
                        if (audioItem2 != null) {
                            this.cacheService.setProgress(audioItem2.url, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        this.seekBar.setProgress(0);
                        String timer = "0:00";
                        setCurrentTime(timer);
                    }
                }
                return true;
            case 19:
                if (this.cacheService != null) {
                    // Without a bound service, a DELETE intent starts the cache service instead;
                    // the DELETED broadcast then updates this screen.
                    this.cacheService.deleteFile(getCurrentFileName());
                } else {
                    Intent serviceIntent2 = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent2.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFileName());
                    startService(serviceIntent2);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        String episode = "Podcast Episode";
        Analytics.trackEvent(episode, "Play", "Podcast_1626919803_6125d79f9a");
        return true;
    }

    @Override
    public void onDestroy() {
        // Stops the blink ticks so they no longer reach the time view after the activity is gone.
        this.blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same "Track" key that onCreate reads back.
        outState.putInt("Track", this.trackIndex);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Adopts the manager's latest playlist if there is one and shows the requested track; an
     * intent without TRACK_INDEX keeps the current track.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist playlist = Podcast_1626919803_6125d79f9a_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                this.currentPlaylist = playlist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The cache is saved before the cache service reference is dropped below.
        AudioCacheService.saveCache(this, this.cacheService);
        // Clearing the pending flags as well lets the next onStart bind again.
        if (this.playerBound) {
            unbindService(this.playerConnection);
            this.playerBound = false;
            this.playerBindPending = false;
            this.audioService = null;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBindPending = false;
            this.cacheService = null;
        }
        // Receivers are set back to null so onStart registers fresh ones.
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        // The cached views are cleared so they are looked up again after restart.
        this.statusView = null;
        this.seekBar = null;
    }

    /**
     * Resolves the playlist and track, binds the player and cache services unless bound or
     * pending, registers the three receivers and refreshes the seek bar.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (this.currentPlaylist == null) {
            this.currentPlaylist = Podcast_1626919803_6125d79f9a_PlaylistManager.getCurrentPlaylist();
        }
        if (this.currentPlaylist != null) {
            // A known trackIndex (restored or already shown) wins over the intent's TRACK_INDEX.
            if (this.trackIndex != -1) {
                showTrack(this.trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }
        // Reread on every start, so a change made in the preferences screen applies on return.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The player is only bound here, not started; playTrack starts it with startService.
        if (!this.playerBound && !this.playerBindPending) {
            this.playerBindPending = true;
            Intent intent2 = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent2.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
            bindService(intent2, this.playerConnection, BIND_AUTO_CREATE);
        }
        if (!this.cacheBound && !this.cacheBindPending) {
            this.cacheBindPending = true;
            Intent intentCache = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps downloading beyond this
            // binding.
            startService(intentCache);
            bindService(intentCache, this.cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (this.cacheBound && this.cacheService != null) {
            this.cacheService.selectFile("audio_cache.dat");
            this.cacheService.loadAndMerge("Podcast_1626919803_6125d79f9a_cache.dat");
        }
        // Each receiver is registered once per start, with the DEFAULT category, and dropped in
        // onStop.
        if (this.audioReceiver == null) {
            IntentFilter ifilter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            ifilter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            ifilter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            ifilter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            ifilter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            ifilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, ifilter);
            }
        }
        if (this.downloaderReceiver == null) {
            IntentFilter ifilter2 = new IntentFilter("com.mivorio.dev805483.app912635.FileDownloader.broadcast.DOWNLOADED");
            ifilter2.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS");
            ifilter2.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED");
            ifilter2.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR");
            ifilter2.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, ifilter2);
            }
        }
        if (this.cacheReceiver == null) {
            IntentFilter ifilter3 = new IntentFilter("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED");
            ifilter3.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE");
            ifilter3.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE");
            ifilter3.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED");
            ifilter3.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED");
            ifilter3.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");
            ifilter3.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.broadcastManager.registerReceiver(this.cacheReceiver, ifilter3);
            }
        }
        // The services are usually not connected yet here, so this shows the cache's saved
        // position or zero; the connection callbacks refresh it again.
        updateSeekBar();
    }

    /**
     * Turns broadcasts from the audio service into updates to the seek bar, buttons and status for
     * the track shown here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                int receivedPlayerType = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev805483.app912635.extra.CURRENT_ITEM");
                // A state is applied only for player type 2, when the playlist's current index is
                // this track and the broadcast item is that same item; any other state resets the
                // bar, shows play and stops blinking.
                if (receivedPlayerType == 2 && Podcast_1626919803_6125d79f9a_Episode.this.currentPlaylist != null && currentItem != null && Podcast_1626919803_6125d79f9a_Episode.this.currentPlaylist.getCurrentIndex() == Podcast_1626919803_6125d79f9a_Episode.this.trackIndex && currentItem.isSameAs(Podcast_1626919803_6125d79f9a_Episode.this.currentPlaylist.getCurrentItem())) {
                    Podcast_1626919803_6125d79f9a_Episode.this.updatePlaybackState(AudioService.PlaybackState.valueOf(stateName));
                    // Playing also refreshes the goto item, since the playing track may now differ
                    // from the one shown.
                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
                        Podcast_1626919803_6125d79f9a_Episode.this.updateGotoItem();
                        return;
                    }
                } else {
                    Podcast_1626919803_6125d79f9a_Episode.this.resetSeekBar();
                    Podcast_1626919803_6125d79f9a_Episode.this.setPlayPauseVisibility(false);
                    Podcast_1626919803_6125d79f9a_Episode.this.stopBlink();
                }
                return;
            }
            if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");
                // Only positions for this screen's file move the bar; each one is also saved as
                // the file's cache progress.
                if (Podcast_1626919803_6125d79f9a_Episode.this.isCurrentFile(filename)) {
                    int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    if (Podcast_1626919803_6125d79f9a_Episode.this.getSeekBar() != null) {
                        Podcast_1626919803_6125d79f9a_Episode.this.seekBar.setProgress(position);
                        Podcast_1626919803_6125d79f9a_Episode.this.setCurrentTime(FormatUtils.formatMillis(position));
                    }
                    if (Podcast_1626919803_6125d79f9a_Episode.this.cacheService != null) {
                        Podcast_1626919803_6125d79f9a_Episode.this.cacheService.setProgress(filename, position);
                    }
                }
                return;
            }
            // NOW_PLAYING_TEXT_CHANGED is received but causes no change here.
            if (!"com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
                    int index = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", -1);
                    // On a track change, the new track is shown unless it is already on screen.
                    if (index != Podcast_1626919803_6125d79f9a_Episode.this.trackIndex) {
                        Podcast_1626919803_6125d79f9a_Episode.this.showTrack(index);
                    }
                    return;
                }
                // An error shows only while the service is bound.
                if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action) && Podcast_1626919803_6125d79f9a_Episode.this.audioService != null) {
                    Podcast_1626919803_6125d79f9a_Episode.this.setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Turns broadcasts from the cache service into status, progress and menu updates; every branch
     * acts only when the broadcast names this screen's current file.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED".equals(action)) {
                String filename2 = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
                // Only the two cache files this screen loads trigger a menu refresh.
                if (filename2 != null && (filename2.equals("audio_cache.dat") || filename2.equals("Podcast_1626919803_6125d79f9a_cache.dat"))) {
                    Podcast_1626919803_6125d79f9a_Episode.this.updateDownloadMenu();
                    return;
                }
                return;
            }
            if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String filename3 = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (filename3 != null && filename3.length() > 0 && filename3.equals(Podcast_1626919803_6125d79f9a_Episode.this.getCurrentFileName())) {
                    Podcast_1626919803_6125d79f9a_Episode.this.updateDownloadMenu();
                    return;
                }
                return;
            }
            // DOWNLOADED and ALREADY_IN_CACHE are handled the same: the progress bar is hidden,
            // the menu refreshed and the status set to DOWNLOADED.
            if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String filename4 = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (filename4 != null && filename4.length() > 0 && filename4.equals(Podcast_1626919803_6125d79f9a_Episode.this.getCurrentFileName())) {
                    Podcast_1626919803_6125d79f9a_Episode.this.hideDownloadProgress();
                    Podcast_1626919803_6125d79f9a_Episode.this.updateDownloadMenu();
                    Podcast_1626919803_6125d79f9a_Episode.this.setStatusText(CacheItem.CacheState.DOWNLOADED);
                    if (Podcast_1626919803_6125d79f9a_Episode.this.cacheService != null && Podcast_1626919803_6125d79f9a_Episode.this.currentPlaylist != null) {
                        // -1 marks that the audio service is not playing this track. In that case
                        // only the status is stored and the saved progress is kept.
                        int position = Podcast_1626919803_6125d79f9a_Episode.this.isPlayingThisTrack() ? Podcast_1626919803_6125d79f9a_Episode.this.audioService.getCurrentPosition() : -1;
                        if (position != -1) {
                            Podcast_1626919803_6125d79f9a_Episode.this.cacheService.setProgressAndStatus(filename4, position, CacheItem.CacheState.DOWNLOADED);
                            return;
                        } else {
                            Podcast_1626919803_6125d79f9a_Episode.this.cacheService.setStatus(filename4, CacheItem.CacheState.DOWNLOADED);
                            return;
                        }
                    }
                    return;
                }
                return;
            }
            if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED".equals(action)) {
                String filename5 = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (filename5 != null && filename5.length() > 0 && filename5.equals(Podcast_1626919803_6125d79f9a_Episode.this.getCurrentFileName())) {
                    // The "deleted" message replaces the status for 4500 ms; the posted runnable
                    // then restores the normal status.
                    String status = context.getString(R.string.status_deleted);
                    Podcast_1626919803_6125d79f9a_Episode.this.setStatusMessage(status);
                    if (Podcast_1626919803_6125d79f9a_Episode.this.handler != null) {
                        // Restore the normal status text after the "deleted" message has been shown.
                        Podcast_1626919803_6125d79f9a_Episode.this.handler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                // Restore order: PLAYING or PAUSED from the service if bound,
                                // otherwise the cache's state for the file, then the menu refresh,
                                // since delete has changed it.
                                if (Podcast_1626919803_6125d79f9a_Episode.this.audioService != null) {
                                    if (Podcast_1626919803_6125d79f9a_Episode.this.audioService.isPlaying()) {
                                        CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
                                        Podcast_1626919803_6125d79f9a_Episode.this.setStatusText(state);
                                    } else if (Podcast_1626919803_6125d79f9a_Episode.this.audioService.isPaused()) {
                                        CacheItem.CacheState state2 = CacheItem.CacheState.PAUSED;
                                        Podcast_1626919803_6125d79f9a_Episode.this.setStatusText(state2);
                                    } else if (Podcast_1626919803_6125d79f9a_Episode.this.cacheService != null) {
                                        CacheItem.CacheState state3 = Podcast_1626919803_6125d79f9a_Episode.this.cacheService.getStatus(Podcast_1626919803_6125d79f9a_Episode.this.getCurrentFileName());
                                        Podcast_1626919803_6125d79f9a_Episode.this.setStatusText(state3);
                                    }
                                } else if (Podcast_1626919803_6125d79f9a_Episode.this.cacheService != null) {
                                    CacheItem.CacheState state4 = Podcast_1626919803_6125d79f9a_Episode.this.cacheService.getStatus(Podcast_1626919803_6125d79f9a_Episode.this.getCurrentFileName());
                                    Podcast_1626919803_6125d79f9a_Episode.this.setStatusText(state4);
                                }
                                Podcast_1626919803_6125d79f9a_Episode.this.updateDownloadMenu();
                            }
                        }, 4500L);
                    }
                    Toast.makeText(Podcast_1626919803_6125d79f9a_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    return;
                }
                return;
            }
            if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED".equals(action)) {
                String filename6 = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (filename6 != null && filename6.length() > 0 && filename6.equals(Podcast_1626919803_6125d79f9a_Episode.this.getCurrentFileName())) {
                    CacheItem.CacheState status2 = CacheItem.CacheState.CANCELLED;
                    Podcast_1626919803_6125d79f9a_Episode.this.setStatusText(status2);
                    Podcast_1626919803_6125d79f9a_Episode.this.updateDownloadMenu();
                    return;
                }
                return;
            }
            if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR".equals(action)) {
                String filename7 = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (filename7 != null && filename7.length() > 0 && filename7.equals(Podcast_1626919803_6125d79f9a_Episode.this.getCurrentFileName())) {
                    // A non-empty error message is shown in the error format; otherwise the
                    // generic ERROR label is used.
                    String message = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        String text = context.getString(R.string.error_message, message);
                        Podcast_1626919803_6125d79f9a_Episode.this.setStatusMessage(text);
                    } else {
                        CacheItem.CacheState status3 = CacheItem.CacheState.ERROR;
                        Podcast_1626919803_6125d79f9a_Episode.this.setStatusText(status3);
                    }
                    Podcast_1626919803_6125d79f9a_Episode.this.updateDownloadMenu();
                    return;
                }
                return;
            }
            if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE names its file in the FILE extra rather than FROM_URI; a missing
                // STATUS extra leaves the screen unchanged.
                String filename8 = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");
                if (filename8 != null && filename8.length() > 0 && filename8.equals(Podcast_1626919803_6125d79f9a_Episode.this.getCurrentFileName())) {
                    String statusName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATUS");
                    if (statusName != null) {
                        CacheItem.CacheState status4 = CacheItem.CacheState.valueOf(statusName);
                        Podcast_1626919803_6125d79f9a_Episode.this.setStatusText(status4);
                        Podcast_1626919803_6125d79f9a_Episode.this.updateDownloadMenu();
                    }
                }
            }
        }
    }

    /**
     * Tracks download progress broadcasts for this screen's current file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String filename2 = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (filename2 != null && filename2.length() > 0 && filename2.equals(Podcast_1626919803_6125d79f9a_Episode.this.getCurrentFileName())) {
                    long current = intent.getLongExtra("com.mivorio.dev805483.app912635.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.mivorio.dev805483.app912635.extra.TOTAL_BYTES", 0L);
                    // With a known total, the text shows progress against the total and the bar is
                    // scaled by toProgressValue; the bar hides once the current value reaches the
                    // max. Without a total (0), only the downloaded size is shown.
                    if (total > 0) {
                        String status = FormatUtils.formatByteProgress(context, current, total, context.getString(R.string.downloading_x_of_y_bytesize));
                        Podcast_1626919803_6125d79f9a_Episode.this.setStatusMessage(status);
                        int downloadProgressNow = FormatUtils.toProgressValue(current);
                        int downloadProgressMax = FormatUtils.toProgressValue(total);
                        if (Podcast_1626919803_6125d79f9a_Episode.this.downloadProgress == null) {
                            Podcast_1626919803_6125d79f9a_Episode.this.downloadProgress = (ProgressBar) Podcast_1626919803_6125d79f9a_Episode.this.findViewById(R.id.download_progress);
                        }
                        if (Podcast_1626919803_6125d79f9a_Episode.this.downloadProgress != null) {
                            Podcast_1626919803_6125d79f9a_Episode.this.downloadProgress.setMax(downloadProgressMax);
                            Podcast_1626919803_6125d79f9a_Episode.this.downloadProgress.setProgress(downloadProgressNow);
                            Podcast_1626919803_6125d79f9a_Episode.this.downloadProgress.setVisibility(downloadProgressNow < downloadProgressMax ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String status2 = FormatUtils.formatByteSize(context, current, context.getString(R.string.downloading_x_bytesize));
                        Podcast_1626919803_6125d79f9a_Episode.this.setStatusMessage(status2);
                    }
                    Podcast_1626919803_6125d79f9a_Episode.this.updateDownloadMenu();
                    return;
                }
                return;
            }
            // Cancel shows CANCELLED and hides the progress bar; error shows the message or ERROR
            // and does the same.
            if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String filename3 = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (filename3 != null && filename3.length() > 0 && filename3.equals(Podcast_1626919803_6125d79f9a_Episode.this.getCurrentFileName())) {
                    CacheItem.CacheState status3 = CacheItem.CacheState.CANCELLED;
                    Podcast_1626919803_6125d79f9a_Episode.this.setStatusText(status3);
                    Podcast_1626919803_6125d79f9a_Episode.this.hideDownloadProgress();
                    Podcast_1626919803_6125d79f9a_Episode.this.updateDownloadMenu();
                    return;
                }
                return;
            }
            if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR".equals(action)) {
                String filename4 = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (filename4 != null && filename4.length() > 0 && filename4.equals(Podcast_1626919803_6125d79f9a_Episode.this.getCurrentFileName())) {
                    String message = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        String text = context.getString(R.string.error_message, message);
                        Podcast_1626919803_6125d79f9a_Episode.this.setStatusMessage(text);
                    } else {
                        CacheItem.CacheState status4 = CacheItem.CacheState.ERROR;
                        Podcast_1626919803_6125d79f9a_Episode.this.setStatusText(status4);
                    }
                    Podcast_1626919803_6125d79f9a_Episode.this.hideDownloadProgress();
                    Podcast_1626919803_6125d79f9a_Episode.this.updateDownloadMenu();
                }
            }
        }
    }

    /**
     * Plays the shown track with the preferred player type, then logs a "Play" event.
     */
    final class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() {
        }

        PlayClickListener(byte b) {
            this();
        }

        @Override
        public final void onClick(View view) {
            Podcast_1626919803_6125d79f9a_Episode.this.playTrack(Podcast_1626919803_6125d79f9a_Episode.this.playerType);
            Podcast_1626919803_6125d79f9a_Episode.this.getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1626919803_6125d79f9a");
        }
    }

    /**
     * Pauses only when the service is playing the shown track; see pauseIfPlaying.
     */
    final class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() {
        }

        PauseClickListener(byte b) {
            this();
        }

        @Override
        public final void onClick(View view) {
            Podcast_1626919803_6125d79f9a_Episode.this.pauseIfPlaying();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A title color of -1 keeps the existing backgrounds of the controls and header; the text
     * color goes to applyToolbarColor, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int textColor) {
        if (titleColor != -1) {
            this.toolbarColor = titleColor;
            LinearLayout musicControlView2 = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlView2 != null) {
                musicControlView2.setBackgroundColor(this.toolbarColor);
            }
            LinearLayout episodeHeadColor = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeadColor != null) {
                episodeHeadColor.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    /**
     * Captures the goto, download, cancel and delete items so the update helpers can toggle them
     * later, and pins the share item as an action with its icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean ok;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        this.gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        if (this.showShareItem) {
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
        // The base class gets the inflater and menu to add its own items; its result is returned.
        ok = super.onCreateOptionsMenu(inflater, menu, true);
        return ok;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int messageId;
        switch (item.getItemId()) {
            // Cancel, delete and download mirror context items 13, 19 and 12, including the intent
            // fallbacks when the cache service is not bound.
            case R.id.cancel_download:
                if (this.cacheService != null) {
                    this.cacheService.cancelDownload(getCurrentFileName());
                }
                return true;
            case R.id.delete:
                if (this.cacheService != null) {
                    this.cacheService.deleteFile(getCurrentFileName());
                } else {
                    Intent serviceIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFileName());
                    startService(serviceIntent);
                }
                return true;
            case R.id.download:
                if (this.cacheService != null) {
                    this.cacheService.download(getCurrentFileName(), false);
                } else {
                    Intent serviceIntent2 = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent2.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFileName());
                    serviceIntent2.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                    startService(serviceIntent2);
                }
                return true;
            // Builds "title (artist, album, date) url" from the parts present. For example, a
            // title T with artist A, no album and a parsable date D gives "T (A, D) url". An
            // unparsable date leaves its slot empty, so a date-only item gives "T () url". With a
            // playlist but no item at trackIndex, the shared text is empty.
            case R.id.share: {
                String text = "";
                String title = getTitle().toString();
                if (this.currentPlaylist != null) {
                    AudioItem audioItem = this.currentPlaylist.getItem(this.trackIndex);
                    if (audioItem != null) {
                        String title2 = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            String text2 = title2 + " (";
                            if (hasArtist) {
                                text2 = text2 + artist;
                                if (hasAlbum) {
                                    text2 = text2 + ", " + album;
                                }
                                if (hasDate) {
                                    Date dt = DateParser.parse(date);
                                    if (dt != null) {
                                        text2 = text2 + ", " + DateUtils.formatDateTime(this, dt.getTime(), 524304);
                                    }
                                }
                            } else if (hasAlbum) {
                                text2 = text2 + album;
                                if (hasDate) {
                                    Date dt2 = DateParser.parse(date);
                                    if (dt2 != null) {
                                        text2 = text2 + ", " + DateUtils.formatDateTime(this, dt2.getTime(), 524304);
                                    }
                                }
                            } else if (hasDate) {
                                Date dt3 = DateParser.parse(date);
                                if (dt3 != null) {
                                    text2 = text2 + DateUtils.formatDateTime(this, dt3.getTime(), 524304);
                                }
                            }
                            title2 = text2 + ")";
                        }
                        text = title2 + " " + audioItem.url;
                    }
                    title = text;
                }
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                // The built text fills the listening_to string before the system share chooser
                // opens.
                sendIntent.putExtra("android.intent.extra.TEXT", getString(R.string.listening_to, new Object[]{title}));
                startActivity(sendIntent);
                return true;
            }
            case R.id.preferences:
                Intent settingsActivity = new Intent(this, PodcastPreferences.class);
                startActivity(settingsActivity);
                return true;
            case R.id.goto_current_track:
                // Shows the playlist's current track; a -1 index or a missing playlist gives a
                // toast instead.
                if (this.currentPlaylist != null) {
                    int index = this.currentPlaylist.getCurrentIndex();
                    if (index != -1) {
                        showTrack(index);
                        return true;
                    }
                    messageId = R.string.no_current_track;
                } else {
                    messageId = R.string.error_no_playlist;
                }
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                return true;
            // Rewind and stop repeat context items 18 and 17.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    this.audioService.seekTo(0);
                    if (this.cacheService != null && this.currentPlaylist != null) {
                        AudioItem audioItem2 = this.currentPlaylist.getCurrentItem();
                        if (audioItem2 != null) {
                            this.cacheService.setProgress(audioItem2.url, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        this.seekBar.setProgress(0);
                        String timer = "0:00";
                        setCurrentTime(timer);
                    }
                }
                return true;
            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent serviceIntent3 = new Intent("com.mivorio.dev805483.app912635.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent3);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Recomputes every visibility on each preparation. Unlike updateDownloadMenu, cancel here also
     * covers QUEUED files, and downloadsEnabled gates all three download items.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean streamable;
        if (this.gotoCurrentTrackItem != null) {
            if (this.currentPlaylist != null && this.audioService != null) {
                boolean playlistActive = this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
                int playlistTrack = this.currentPlaylist.getCurrentIndex();
                this.gotoCurrentTrackItem.setVisible(playlistActive && playlistTrack != -1 && playlistTrack != this.trackIndex);
            } else {
                this.gotoCurrentTrackItem.setVisible(false);
            }
        }
        if (!downloadsEnabled || this.cacheService == null || this.currentPlaylist == null) {
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
        } else {
            String filename = getCurrentFileName();
            AudioItem audioItem = this.currentPlaylist.getItem(this.trackIndex);
            if (audioItem != null && audioItem.isRemote() && !this.cacheService.hasCachedFile(filename)) {
                streamable = true;
            } else {
                streamable = false;
            }
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(streamable && isDownloadable(filename));
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(streamable && isQueuedOrDownloading(filename));
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(audioItem != null && audioItem.isRemote() && this.cacheService.hasCachedFile(getCurrentFileName()));
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
}
