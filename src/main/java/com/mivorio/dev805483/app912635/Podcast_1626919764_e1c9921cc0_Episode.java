/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream,
 * download, share or delete it. onStart binds to AudioService and AudioCacheService and registers
 * three local broadcast receivers. onStop saves the cache, unbinds and unregisters them, so the
 * service fields are null outside that window and nearly every method checks them first. The
 * fields playlist and trackIndex pick the shown item: showTrack fills the views, then syncs the
 * buttons, seek bar and status text with the audio service. Playback state, positions and download
 * progress arrive through the receivers, and positions are written back per URL into the cache
 * service so a later play resumes there.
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

public class Podcast_1626919764_e1c9921cc0_Episode extends MivorioActivity {
    /**
     * Bundle key under which onSaveInstanceState stores trackIndex; onCreate reads it back after
     * the activity is recreated.
     */
    private static final String STATE_TRACK = "Track";

    private TextView statusText;
    private LocalBroadcastManager mgr;
    private Playlist playlist;
    /**
     * -1 means no episode shown yet. showTrack changes it only when the playlist has an item at
     * the requested index, so a valid value always names a real playlist entry.
     */
    private int trackIndex = -1;
    /**
     * Stays -1 until onCreate looks up this activity's index; showTrack uses it to build the
     * analytics screen name.
     */
    int appId = -1;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with an icon; when false
     * it removes the share item from the menu.
     */
    private boolean showShareOption = true;
    /**
     * Starts as STREAM and is replaced in onStart from PodcastPreferences. The play button and the
     * context menu's play entry pass it to playTrack; the stream entry always passes STREAM.
     */
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * Created with the activity, so its callbacks run on the thread that built the activity; it is
     * used for the delayed status refresh after a cached file is deleted.
     */
    private final Handler handler = new Handler();

    private View buttonsView;
    // white at about 87% opacity until a theme color is known
    private int tintColor = 0xDFFFFFFF;
    private ImageButton playButton;
    /**
     * One shared instance, so updatePlayPauseButtons can swap the buttons area's click listener
     * between play and pause without creating new objects.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private ImageButton pauseButton;
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Menu item references stay null until onCreateOptionsMenu runs, which is why every method
     * that toggles them checks for null first.
     */
    private MenuItem gotoCurrentTrackItem;
    /**
     * Set only after onServiceConnected gets a live service. serviceBindRequested is set as soon
     * as bindService is called, so onStart and startAudioService do not bind twice while a
     * connection is still pending. onStop clears both flags.
     */
    private boolean audioServiceBound;
    private boolean serviceBindRequested;
    private AudioService audioService;
    /**
     * Same pairing as the audio service flags: cacheBindRequested stops a second bind while the
     * first is pending, and cacheServiceBound marks a completed connection.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    /**
     * Holds the vibrant swatch color from onToolbarSwatchReady, which is also painted behind the
     * controls and the episode header.
     */
    private int toolbarColor;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private ProgressBar downloadProgress;
    /**
     * Created in onCreate around blinkRunnable. It blinks the current time while playback of this
     * track is paused, and onDestroy stops it.
     */
    private BlinkTimer blinkTimer;
    /**
     * Flipped on every blinkRunnable run, so the current time text alternates between visible and
     * invisible.
     */
    private boolean blinkVisible;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();
    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * Static switch that gates the download, cancel and delete menu items and the context menu's
     * download entries.
     */
    private static boolean downloadsEnabled = true;

    /**
     * Play button and buttons area listener: starts the shown track in the preferred playMode,
     * then logs a play event for analytics.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view) {
            playTrack(playMode);
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast_1626919764_e1c9921cc0");
        }
    }

    /**
     * Pause button listener; pausePlayback does nothing unless the audio service is on this exact
     * track.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }



    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1626919764_e1c9921cc0_activity_title);
    }

    /**
     * Stores trackIndex so a recreated activity reopens the same episode; onCreate reads the value
     * back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_TRACK, trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Looks the seek bar up lazily and caches it. onStop nulls the field, so the next call finds
     * the view again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Prefers the cache service's state for the URL and falls back to idleState only when that
     * state is NONE or no cache service is bound. Example: the cache reports DOWNLOADED while
     * playing, so DOWNLOADED is shown; with NONE, the caller's PLAYING is shown.
     */
    private CacheState resolveCacheState(String url, CacheState idleState) {
        CacheState state = audioCacheService != null ? audioCacheService.getCacheState(url) : CacheState.NONE;
        return state != CacheState.NONE ? state : idleState;
    }

    /**
     * -1 means no color was given: the text color of the toolbar theme attribute is used, and
     * tintColor keeps its current value if that attribute does not resolve (id 0). The color then
     * tints the play and pause images through an SRC_IN filter and colors the five text views
     * below. onCreate calls this with -1, and onToolbarSwatchReady calls it with the swatch's body
     * text color.
     */
    private void applyTintColor(int newToolbarColor) {
        if (newToolbarColor == -1) {
            int toolbar_theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbar_theme != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbar_theme));
            }
        } else {
            tintColor = newToolbarColor;
        }

        ImageView playImage = findViewById(R.id.play);
        if (playImage != null) {
            // SRC_IN keeps the icon's shape but replaces its pixels with tintColor, so the icons
            // match the text color.
            playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(tintColor);
        }
        // This local variable shadows the statusText field, so the field keeps whatever view it
        // cached before.
        TextView statusText = findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(tintColor);
        }
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(tintColor);
        }
        TextView trackText = findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(tintColor);
        }
        TextView dateText = findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(tintColor);
        }
    }

    /**
     * startService keeps the service running after this activity unbinds. Binding happens only
     * once; when the service is already bound, onServiceConnected will not fire again, so the seek
     * bar is refreshed here instead.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            serviceBindRequested = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Adds the item only if its id is not already in the menu, so each of the ids 11 to 19 appears
     * at most once.
     */
    private static void addMenuItem(ContextMenu menu, int id, int textResourceId) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, textResourceId);
        }
    }

    /**
     * STOPPED and READY clear the status line. Every other state shows its own display text, e.g.
     * PAUSED or DOWNLOADING.
     */
    private void setStatusText(CacheState cacheState) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (cacheState == CacheState.STOPPED || cacheState == CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(cacheState.getDisplayText(this));
            }
        }
    }

    /**
     * Plays the shown track; it needs a playlist and a valid trackIndex. Local or bundled items
     * and live streams are sent straight to AudioService. Remote, non-stream items play from the
     * cache when already downloaded. If not downloaded, they stream when playType is STREAM, or
     * otherwise start a download with the second argument true. The seek bar position goes out as
     * SEEK_TO and is also stored in the cache, so a later play resumes from it.
     */
    private void playTrack(PlayerType playType) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // Before the PLAY intent is sent, a bound service gets this playlist, the player type
            // 2 that AudioServiceReceiver later filters on, and the play-requested flag. An
            // unbound service learns these from the intent extras.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setPlayRequested(true);
            }
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null) {
                if (track.isLocal() || track.isBundled() || track.isStream()) {
                    Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
                    // The seek bar's current progress becomes the start position, so a position
                    // dragged to before pressing play is honoured.
                    int position = getSeekPosition();
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", position);
                    if (audioCacheService != null) {
                        // Stores the start position per URL, so after leaving and returning,
                        // restoreSeekProgress shows the same place.
                        audioCacheService.setPosition(track.url, position);
                    }
                    setStatusText(CacheState.PLAYING);
                    startAudioService(intent);
                } else if (!track.isStream() && track.isRemote()) {
                    if (audioCacheService != null) {
                        String url = track.url;
                        boolean isDownloaded = audioCacheService.isCached(url);

                        if (isDownloaded) {
                            Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
                            int position = getSeekPosition();
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", position);
                            audioCacheService.setPosition(track.url, position);
                            // Already in the cache, but if the service is currently streaming this
                            // same file, the status says STREAMING instead of PLAYING.
                            setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming()
                                    ? CacheState.STREAMING
                                    : CacheState.PLAYING);
                            startAudioService(intent);
                        } else if (playType == PlayerType.STREAM) {
                            Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
                            int position = getSeekPosition();
                            intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", position);
                            audioCacheService.setPosition(track.url, position);
                            // Not cached and streaming was chosen: the status is STREAMING unless
                            // the service already plays this file from the cache.
                            setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPlayingFromCache()
                                    ? CacheState.PLAYING
                                    : CacheState.STREAMING);
                            startAudioService(intent);
                        } else if (canStartDownload(track.url)) {
                            if (url != null && url.length() > 0) {
                                if (NetworkState.isExternalStorageWritable()) {
                                    // The seek position is stored before the download starts, so
                                    // playback after the download resumes from it.
                                    audioCacheService.setPosition(track.url, getSeekPosition());
                                    if (!audioCacheService.startDownload(url, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        // The track is remote but the cache service is not bound, so neither a
                        // cached copy nor a download is possible.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * true means the track is playing: the pause button is shown, the play button is hidden, and a
     * tap on the whole buttons area pauses. false reverses all three.
     */
    private void updatePlayPauseButtons(boolean updateMode) {
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(updateMode ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(updateMode ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(updateMode ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Without a cache service nothing can be downloaded. Otherwise any state except QUEUED,
     * DOWNLOADING, DOWNLOADED or PLAYING allows a new download; for example NONE, CANCELLED and
     * ERROR all return true.
     */
    private boolean canStartDownload(String url) {
        if (audioCacheService == null) {
            return false;
        }

        CacheState cacheState = audioCacheService.getCacheState(url);
        return cacheState != CacheState.QUEUED
                && cacheState != CacheState.DOWNLOADING
                && cacheState != CacheState.DOWNLOADED
                && cacheState != CacheState.PLAYING;
    }

    /**
     * Callbacks for the AudioService binding. onServiceConnected decides whose playlist wins and
     * refreshes the screen; onServiceDisconnected only drops the reference so later calls see
     * null.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
            audioService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service that can already be cleared; the null
            // check below then leaves the bound flag false.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            if (audioService == null) {
                return;
            }
            audioServiceBound = true;

            // Runs right after the reference is set because onStart's own updateSeekBar call
            // returns early while audioService is still null.
            updateSeekBar();

            if (playlist != null) {
                // hand this playlist to the service unless the service is busy with another one
                Playlist curList = audioService.getPlaylist();
                // A service without a playlist, or with an empty one, simply takes this activity's
                // playlist.
                if (curList == null || curList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (!playlist.isSameAs(curList)) {
                    if (curList.state != PlaybackState.Preparing) {
                        if (curList.state != PlaybackState.Playing && curList.state != PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    // Same list: this activity adopts the service's instance, so the current index
                    // and state are read from one shared object.
                    playlist = curList;
                }
                // Rebuilds the options menu so the "go to current track" item reflects the
                // service's playlist.
                supportInvalidateOptionsMenu();
                // When the service is paused on the shown track, blinking resumes just as a Paused
                // broadcast would have started it.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.state == PlaybackState.Paused) {
                        AudioItem playingItem = playlist.getCurrentItem();
                        if (playingItem != null && playingItem.matches(audioService.getCurrentItem())) {
                            startBlink();
                        }
                    }
                }
            } else {
                // adopt the service playlist when it belongs to this activity
                Playlist popupPlaylist = audioService.getPlaylist();
                if (popupPlaylist != null && popupPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    // Holds the class name; the service playlist is adopted when it names this
                    // activity class or when the class name contains the playlist id.
                    String packageName = Podcast_1626919764_e1c9921cc0_Episode.this.getClass().getName();
                    if (packageName.equals(popupPlaylist.activityClassName) || packageName.contains(popupPlaylist.id)) {
                        playlist = popupPlaylist;
                        // The activity opened without a playlist, so it shows whatever track the
                        // service is on.
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }
    };

    /**
     * Callbacks for the AudioCacheService binding. A connection loads the cache files, then
     * refreshes the status text, the saved position and the download menu items for the shown
     * track.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            if (audioCacheService != null) {
                // Both cache files are loaded before any state or position is read, so the lookups
                // below see stored data.
                audioCacheService.loadCacheFile("audio_cache.dat");
                audioCacheService.loadFeedCacheFile("Podcast_1626919764_e1c9921cc0_cache.dat");
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        updateCacheStatus(track.url);
                        // The saved position is applied only when the audio service is absent or
                        // on another list or track; otherwise updateSeekBar already shows the live
                        // position, and overwriting it would make the bar jump back.
                        boolean needsRestore = audioService == null || (!playlist.isSameAs(audioService.getPlaylist()) || audioService.trackIndex != trackIndex);
                        if (needsRestore) {
                            restoreSeekProgress(track.url);
                        }
                    }

                    // The download menu depends on the cache state, which only became readable
                    // once the cache service connected.
                    updateDownloadMenuItems();
                }
            }
        }
    };

    /**
     * Shows the cache service's raw state for the URL; without a cache service the status line is
     * left unchanged.
     */
    private void updateCacheStatus(String url) {
        if (audioCacheService != null) {
            CacheState state = audioCacheService.getCacheState(url);
            setStatusText(state);
        }
    }

    /**
     * Caches the progress bar view and hides it; showTrack and the download end, cancel and error
     * broadcasts call this.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * A stored position of 0 or less resets the seek bar to the start.
     */
    private void restoreSeekProgress(String url) {
        if (audioCacheService != null) {
            int position = audioCacheService.getPosition(url);
            if (getSeekBar() != null) {
                seekBar.setProgress(position > 0 ? position : 0);
                // The text follows the same rule as the bar: a non-positive stored position shows
                // 0:00.
                setCurrentTime(position > 0 ? TimeFormatter.formatTime(position) : "0:00");
            }
        }
    }

    /**
     * The item is visible only when the service is bound, a track is shown, this playlist is the
     * service's, and the shown track differs from the playlist's current index. The menu is
     * rebuilt only when visibility actually changes.
     */
    private void updateGotoCurrentVisibility() {
        if (gotoCurrentTrackItem != null) {
            boolean gotoVisible = gotoCurrentTrackItem.isVisible();
            boolean newGotoVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();

            if (gotoVisible != newGotoVisible) {
                gotoCurrentTrackItem.setVisible(newGotoVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private TextView totalTimeText;

    /**
     * Caches the total time view on first use; a missing view is skipped without error.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeText == null) {
            totalTimeText = findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(totalTime);
        }
    }


    /**
     * fromNet means remote and not yet cached. Download is visible for fromNet when
     * canStartDownload allows it, cancel for fromNet while DOWNLOADING, and delete whenever the
     * file is cached. With no cache service or playlist, all three are hidden. The menu is
     * invalidated only when at least one visibility changed, so onPrepareOptionsMenu runs again
     * without needless rebuilds.
     */
    private void updateDownloadMenuItems() {
        boolean invalidate = false;

        if (audioCacheService != null && playlist != null) {
            final String url = getCurrentUrl();
            AudioItem track = playlist.getItem(trackIndex);
            boolean fromNet = track != null && track.isRemote() && !audioCacheService.isCached(url);

            if (downloadItem != null) {
                boolean isDownloadVisible = downloadItem.isVisible();
                boolean newDownloadVisible = fromNet && canStartDownload(url);
                if (isDownloadVisible != newDownloadVisible) {
                    downloadItem.setVisible(newDownloadVisible);
                    invalidate = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean isCancelVisible = cancelDownloadItem.isVisible();
                boolean newCancelVisible = fromNet && isDownloading(url);
                if (isCancelVisible != newCancelVisible) {
                    cancelDownloadItem.setVisible(newCancelVisible);
                    invalidate = true;
                }
            }

            if (deleteItem != null) {
                boolean isDeleteVisible = deleteItem.isVisible();
                boolean newDeleteVisible = audioCacheService.isCached(getCurrentUrl());
                if (isDeleteVisible != newDeleteVisible) {
                    deleteItem.setVisible(newDeleteVisible);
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

    private TextView currentTimeText;
    private SeekBar seekBar;

    /**
     * Caches the current time view; stopBlink and blinkRunnable also depend on this field being
     * set.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeText == null) {
            currentTimeText = findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(currentTime);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Fetches the shared playlist if none is held, then shows either the restored trackIndex or
     * the intent's TRACK_INDEX. Next it binds both services and registers the receivers, which
     * needs mgr from onCreate.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        if (playlist == null) {
            playlist = Podcast_1626919764_e1c9921cc0_PlaylistManager.getPlaylist();
        }

        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int start = intent.getIntExtra("TRACK_INDEX", -1);
                    if (start != -1) {
                        showTrack(start);
                    }
                }
            }
        }

        // The play mode is re-read on every start, so a change made in the preferences screen
        // applies on return.
        playMode = PodcastPreferences.getPlayMode(this);
        // Binds without starting the service; it becomes a started service only when playTrack
        // calls startAudioService.
        if (!audioServiceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound, and BIND_IMPORTANT raises its priority
        // while this activity is bound.
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(serviceIntent);
            bindService(serviceIntent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else {
            // A connection that is still live skips onServiceConnected, so the cache files are
            // reloaded here instead.
            if (cacheServiceBound && audioCacheService != null) {
                audioCacheService.loadCacheFile("audio_cache.dat");
                audioCacheService.loadFeedCacheFile("Podcast_1626919764_e1c9921cc0_cache.dat");
            }
        }

        // Each receiver is created and registered once per start; onStop unregisters it and nulls
        // the field, so the next onStart registers a fresh one.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                mgr.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                mgr.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }
        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                mgr.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }

        // Only effective when the audio service is already bound; otherwise onServiceConnected
        // calls it.
        updateSeekBar();
    }

    /**
     * Saves the cache while the reference still exists, then unbinds both services and unregisters
     * all receivers. Resetting the requested flags lets the next onStart bind again. The cached
     * status and seek bar views are dropped and looked up again later.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        AudioCacheService.saveCache(this, audioCacheService);

        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            mgr.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            mgr.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null) {
            mgr.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        statusText = null;
        seekBar = null;
    }

    /**
     * On the service's prepared track, the bar takes the live duration and position and schedules
     * progressUpdater. On any other track, it shows the cache's saved position for the shown URL.
     * Does nothing until the audio service is bound.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean sameList = playlist != null && playlist.isSameAs(audioService.getPlaylist());
            boolean sameTrack = sameList && audioService.trackIndex == trackIndex;
            // A prepared service on a different list or track must not drive this bar, or another
            // episode's progress would appear here.
            if (audioService.isPrepared() && sameTrack) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);
                int position = audioService.getCurrentPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                duration = audioService.getDuration();
                setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
                // While playing, progressUpdater keeps the bar moving once a second; when paused,
                // a single update is enough.
                if (audioService.isPlaying()) {
                    // Update the progress at a regular interval.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem track = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && track != null) {
                    int position = audioCacheService.getPosition(track.url);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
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
                    // Only user drags are handled, so progress set by code does not start a seek.
                    // The service is asked to seek only when it is on this track; the position is
                    // stored in the cache either way, and playTrack later starts from it.
                    if (fromUser && audioService != null) {
                        boolean sameList = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                        boolean sameTrack = sameList && audioService.trackIndex == trackIndex;
                        if (sameTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        if (audioCacheService != null)
                            audioCacheService.setPosition(getCurrentUrl(), progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // The pause button appears only when the service is playing this exact track.
            updatePlayPauseButtons(audioService.isPlaying() && sameTrack);
        }
    }

    /**
     * Receives the audio service's local broadcasts: state changes, position updates, track
     * changes and errors. Updates are applied only when they concern the shown track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev805483.app912635.extra.CURRENT_ITEM");
                // Acts only on player type 2, when the broadcast item is this playlist's current
                // item and that item is the shown track; any other state change resets the
                // controls.
                if (playerType == 2
                        && playlist != null
                        && item != null
                        && playlist.getCurrentIndex() == trackIndex
                        && item.matches(playlist.getCurrentItem())) {
                    // The STATE extra must be the name of a PlaybackState constant; Enum.valueOf
                    // throws for null or unknown names.
                    PlaybackState state = PlaybackState.valueOf(stateName);
                    updatePlayPauseButtons(state == PlaybackState.Playing);
                    if (state == PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlink();
                        // While playing, a cache state such as DOWNLOADED takes precedence;
                        // without one, the status says PLAYING.
                        setStatusText(resolveCacheState(getCurrentUrl(), CacheState.PLAYING));
                    } else if (state == PlaybackState.Paused) {
                        startBlink();
                        setStatusText(CacheState.PAUSED);
                    } else if (state == PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlink();
                        setStatusText(resolveCacheState(getCurrentUrl(), CacheState.STOPPED));
                    } else if (state == PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null) {
                                if (track.isRemote() && (audioCacheService == null || !audioCacheService.isCached(track.url))) {
                                    // Buffering is shown only when the remote track has no cached
                                    // copy; a cached file starts without network loading.
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }

                    }

                    if (PlaybackState.valueOf(stateName) == PlaybackState.Playing) {
                        updateGotoCurrentVisibility();
                    }
                } else {
                    // Another player, list or track changed state, so this screen drops any
                    // playing look it had.
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlink();
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");
                // The FILE extra holds the URL; null or empty values never count as the current
                // file, even though getCurrentUrl returns an empty string when nothing is shown.
                if (isCurrentFile(fileName)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }
                    // Each position update is also stored per URL, so reopening the episode later
                    // resumes near this point.
                    if (audioCacheService != null)
                        audioCacheService.setPosition(fileName, seekPosition);
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
                int currentTrack = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", -1);
                // Follows the service to its new track; showTrack ignores an index with no item,
                // including the -1 default.
                if (currentTrack != trackIndex) {
                    showTrack(currentTrack);
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    setStatusText(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Receives the FileDownloader's local broadcasts; each branch acts only when the FROM_URI
     * extra equals the shown track's URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev805483.app912635.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev805483.app912635.extra.TOTAL_BYTES", 0);
                    // A known total drives both the text and the bar; a zero total (size unknown)
                    // shows only the byte count so far.
                    if (totalBytes > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both byte counts go through the same conversion, so max and progress
                        // share units. The bar hides itself once progress reaches total, e.g. 100
                        // of 100 units.
                        int progress = TimeFormatter.toProgressUnits(progressBytes);
                        int total = TimeFormatter.toProgressUnits(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < total
                                    ? View.VISIBLE
                                    : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    // Progress may change whether downloading is in progress, so the cancel and
                    // download items are recomputed.
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
                    setStatusText(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
                    String message = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        // The service's message is shown when present; otherwise the generic ERROR
                        // state text appears.
                        setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        setStatusText(CacheState.ERROR);
                    }

                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
        }
    }

    /**
     * Receives the AudioCacheService's local broadcasts. Each branch matches the URL extra against
     * the shown track's URL before acting, so events for other episodes are ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
                if (fileName != null
                        && (fileName.equals("audio_cache.dat")
                        || fileName.equals("Podcast_1626919764_e1c9921cc0_cache.dat"))) {
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
                    // The download is finished or already present, so the progress bar goes away
                    // and the menu switches from download to delete.
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                    setStatusText(CacheState.DOWNLOADED);

                    // store the downloaded state, with the playback position when it is known
                    if (url != null && audioCacheService != null && playlist != null) {
                        // -1 marks "no audio service on this track". Then only the DOWNLOADED
                        // state is stored and any saved position is kept.
                        int position = -1;
                        // The position is read only when the service is on this list and track;
                        // otherwise position stays -1.
                        if (isCurrentPlaying()) {
                            position = audioService.getCurrentPosition();
                        }
                        if (position != -1) {
                            audioCacheService.setPositionAndState(url, position, CacheState.DOWNLOADED);
                        } else {
                            audioCacheService.setState(url, CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    // The "deleted" message stays for 4.5 seconds, then is replaced by the
                    // playback status or, with no playback, by the cache state.
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getCacheState(getCurrentUrl()));
                                    }
                                } else {
                                    if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getCacheState(getCurrentUrl()));
                                    }
                                }

                                updateDownloadMenuItems();
                            }
                        }, 4500);
                    }

                    // A toast confirms the deletion on top of the temporary status message.
                    Toast.makeText(Podcast_1626919764_e1c9921cc0_Episode.this, context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
                    setStatusText(CacheState.CANCELLED);
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
                    String message = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        setStatusText(CacheState.ERROR);
                    }

                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");
                if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
                    String statusValue = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATUS");
                    if (statusValue != null) {
                        // The STATUS extra must be a CacheState constant name; Enum.valueOf throws
                        // otherwise.
                        CacheState state = CacheState.valueOf(statusValue);
                        setStatusText(state);
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex, so callers can
     * compare it with equals without a null check.
     */
    private String getCurrentUrl() {
        return playlist != null ? playlist.getItem(trackIndex) != null ? playlist.getItem(trackIndex).url : "" : "";
    }

    /**
     * Null and empty URLs never match, so an empty broadcast extra cannot be taken as the current
     * file when no track is shown.
     */
    private boolean isCurrentFile(String url) {
        return url != null && url.length() > 0 && url.equals(getCurrentUrl());
    }

    /**
     * True when the service holds this playlist and sits on the shown index, whatever its playing
     * state; paused and stopped also count.
     */
    private boolean isCurrentPlaying() {
        if (audioService != null && playlist != null) {
            return playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
        }
        return false;
    }

    /**
     * True whenever the service's playlist is this one, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Compares with the playlist's own current index, not the service's trackIndex.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * NONE when the cache service is not bound, matching the cache's "no record" state.
     */
    private CacheState getCacheState(String url) {
        return audioCacheService != null ? audioCacheService.getCacheState(url) : CacheState.NONE;
    }

    /**
     * Used for the cancel entries, which also cover downloads that are queued but not yet started.
     */
    private boolean isQueuedOrDownloading(String url) {
        if (audioCacheService == null) {
            return false;
        }
        CacheState cacheState = audioCacheService.getCacheState(url);
        return cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING;
    }

    /**
     * Only an active download counts here; the options menu update and the download progress
     * checks use this narrower test.
     */
    private boolean isDownloading(String url) {
        return audioCacheService != null && audioCacheService.getCacheState(url) == CacheState.DOWNLOADING;
    }

    /**
     * Acts only when the service is on this list and track, so pausing never stops another
     * episode. The cache is marked PAUSED before the PAUSE intent goes to the service.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean sameList = playlist.isSameAs(audioService.getPlaylist());
            boolean sameTrack = sameList && audioService.trackIndex == trackIndex;
            if (sameTrack) {
                if (audioCacheService != null) {
                    audioCacheService.setState(getCurrentUrl(), CacheState.PAUSED);
                }

                Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Returns 0 when no seek bar is found, so playback then starts at the beginning.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Each run copies the service's position into the bar and reschedules itself after 1000 ms
     * while playing. Once playback pauses or stops, the chain ends; updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying()
                    || audioService.isPaused())) {
                boolean sameList = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                boolean sameTrack = sameList && audioService.trackIndex == trackIndex;
                // The repeat check below still runs when another track is playing; it just leaves
                // this bar alone.
                if (sameTrack) {
                    int position = audioService.getCurrentPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                // Repeat every second if still playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Moves the bar and the current time text back to the start; the saved cache position is left
     * unchanged.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Shows free text such as buffering or byte progress; setStatusText is used for plain cache
     * states.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Does nothing before onCreate has made the timer.
     */
    private void startBlink() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Forces the time text visible after stopping, so a stop during the hidden phase does not
     * leave it blank.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    };

    /**
     * Ignores indexes without an item, leaving trackIndex unchanged. Otherwise it fills the title,
     * position in list, date, description and artist rows, then refreshes status, seek bar, menus
     * and playback controls for the new track.
     */
    private void showTrack(int newTrack) {
        if (playlist != null) {
            AudioItem track = playlist.getItem(newTrack);
            if (track != null) {
                trackIndex = newTrack;
                String title = track.title;
                String description = track.description;
                String artistName = null;
                String date = "";
                // A parsable pubDate is shown relative to now with abbreviated units; an
                // unparsable one is shown as its raw text.
                if (track.pubDate != null && track.pubDate.length() > 0) {
                    Date dateObj = DateParser.parse(track.pubDate);
                    Date now = new Date();
                    if (dateObj != null)
                        date = DateUtils.getRelativeTimeSpanString(dateObj.getTime(), now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    else if (track.pubDate != null)
                        date = track.pubDate;
                }

                TextView titleText = findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }

                TextView trackText = findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The visible number is one-based: trackIndex 2 in a 10-item playlist is
                    // formatted from 3 and 10.
                    String trackNum = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackNum);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                TextView dateText = findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(date);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }

                TextView descriptionText = findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // A null description shows the no-description text; an empty one is shown as
                    // it is.
                    descriptionText.setText(description != null ? description : getString(R.string.no_description));
                }

                TextView artistHeading = findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = findViewById(R.id.artist_text);
                // artistName stays null in this method, so showArtist is false and the artist
                // views take the GONE branch.
                boolean showArtist = artistName != null && artistName.length() > 0;
                if (showArtist) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artistName);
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

                updateCacheStatus(track.url);
                // The progress bar is kept only while this track is downloading; otherwise a bar
                // from the previous track is hidden.
                boolean isDownloading = getCacheState(track.url) == CacheState.DOWNLOADING;
                if (!isDownloading) {
                    hideDownloadProgress();
                }

                // The saved position comes first; syncWithAudioService below overrides it with
                // live values when the service is on this track.
                restoreSeekProgress(track.url);

                if (track.duration > 0) {
                    setTotalTime(TimeFormatter.formatDuration(track.duration));
                    if (getSeekBar() != null) {
                        // The max is duration times 1000, so a duration of 90 gives a max of
                        // 90000.
                        seekBar.setMax(track.duration * 1000);
                    }
                }

                updateGotoCurrentVisibility();
                updateDownloadMenuItems();
                // Runs last, so the play and pause buttons and the status reflect the service once
                // the new track's views are in place.
                syncWithAudioService();

                getActivityTitleForAnalytics();
                // Combines this screen's activity name, looked up by appId, into the analytics
                // screen name.
                String screenName = "Podcast (" + AppUtils.getActivityName(this, appId) + ")";
                Analytics.logEvent(screenName, "Show Track", title);
            }
        }
    }

    /**
     * Reads the service's current state directly and applies the same button, blink and status
     * rules as a STATE_CHANGED broadcast. showTrack uses it because a track switch produces no
     * broadcast. For a different track it only shows the play button and stops blinking.
     */
    private void syncWithAudioService() {
        if (audioService != null) {
            boolean sameTrack = isCurrentPlaying();
            updatePlayPauseButtons(audioService.isPlaying() && sameTrack);
            if (!sameTrack) {
                stopBlink();
                return;
            }
            PlaybackState state = audioService.getState();
            if (state == PlaybackState.Playing) {
                updateSeekBar();
                stopBlink();
                setStatusText(resolveCacheState(getCurrentUrl(), CacheState.PLAYING));
            } else if (state == PlaybackState.Paused) {
                startBlink();
                setStatusText(CacheState.PAUSED);
            } else if (state == PlaybackState.Stopped) {
                resetSeekBar();
                stopBlink();
                setStatusText(resolveCacheState(getCurrentUrl(), CacheState.STOPPED));
            } else if (state == PlaybackState.Preparing) {
                stopBlink();

                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        if (track.isRemote() && (audioCacheService == null || !audioCacheService.isCached(track.url))) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Recomputes all conditional items on every menu rebuild. Unlike updateDownloadMenuItems,
     * cancel is also shown for queued downloads here, and the goto item needs a current index
     * other than -1.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
                int ct = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(isPlaylistActive && ct != -1 && ct != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String currentUrl = getCurrentUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean fromNet = item != null && item.isRemote() && !audioCacheService.isCached(currentUrl);
            if (downloadItem != null) {
                downloadItem.setVisible(fromNet && canStartDownload(currentUrl));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(fromNet && isQueuedOrDownloading(currentUrl));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioCacheService.isCached(getCurrentUrl()));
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
     * Keeps references to the items whose visibility changes later, then configures the share
     * item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShareOption) {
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Options menu actions; each handled id returns true, and unknown ids go to the base
        // class.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Default message when there is no playlist; replaced when the playlist has no
                // current track.
                int msgRes = R.string.error_no_playlist;
                if (playlist != null) {
                    int ct = playlist.getCurrentIndex();
                    if (ct != -1) {
                        showTrack(ct);
                        return true;
                    } else {
                        msgRes = R.string.no_current_track;
                    }
                }
                Toast.makeText(this, msgRes, Toast.LENGTH_LONG).show();
                return true;
            case R.id.share:
                // The window title is used when there is no playlist. With an item, the text
                // becomes "title (artist, album, date) url", each part added only when present,
                // e.g. "T (A, date) url" when there is no album. With a playlist but no item, the
                // shared title is empty.
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem current = playlist.getItem(trackIndex);
                    if (current != null) {
                        title = current.title;
                        String artist = current.artist;
                        String album = current.album;
                        String date = current.pubDate;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            title += " (";
                            if (hasArtist) {
                                title += artist;
                                if (hasAlbum) {
                                    title += ", " + album;
                                }
                                if (hasDate) {
                                    Date dateObj = DateParser.parse(date);
                                    if (dateObj != null) {
                                        title += ", " + DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                title += album;
                                if (hasDate) {
                                    Date dateObj = DateParser.parse(date);
                                    if (dateObj != null) {
                                        title += ", " + DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date dateObj = DateParser.parse(date);
                                if (dateObj != null) {
                                    title += DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title += ")";
                        }
                        title += " " + current.url;
                    } else {
                        title = "";
                    }
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(sendIntent);
                return true;
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent serviceIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    // Downloads without autoplay. Without a bound cache service, the same request
                    // is sent as a DOWNLOAD intent.
                    audioCacheService.startDownload(getCurrentUrl(), false);
                } else {
                    Intent serviceIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentUrl());
                    serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCached(getCurrentUrl());
                } else {
                    Intent serviceIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentUrl());
                    startService(serviceIntent);
                }
                return true;
            case R.id.rewind:
                // Only a service on this playlist is rewound. The cache position is reset for the
                // playlist's current item, the one playing; the shown bar is reset only when it
                // shows that item.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem track = playlist.getCurrentItem();
                        if (track != null) {
                            audioCacheService.setPosition(track.url, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds the play-button context menu with ids 11 to 19, which onContextItemSelected handles.
     * A remote, uncached track offers download, cancel, stream, pause and stop. Otherwise play,
     * pause and stop follow the service state. Rewind and delete are added in both cases.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            boolean fromNet = item != null && item.isRemote() && !audioCacheService.isCached(getCurrentUrl());
            if (fromNet) {
                if (downloadsEnabled && canStartDownload(getCurrentUrl())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUrl())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                CacheState previousState = getCacheState(getCurrentUrl());
                // Streaming is offered only while nothing is already streaming, downloading,
                // downloaded, playing or paused for this URL.
                boolean canStream = audioCacheService != null
                        && previousState != CacheState.STREAMING
                        && previousState != CacheState.DOWNLOADING
                        && previousState != CacheState.DOWNLOADED
                        && previousState != CacheState.PLAYING
                        && previousState != CacheState.PAUSED;
                if (canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isCurrentPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                boolean showPlay = !isCurrentPlaying() || !audioService.isPlaying();
                if (showPlay) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                boolean showPlay = !isCurrentPlaying() || !audioService.isPlaying();
                if (showPlay) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isCurrentPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Rewind is offered only when the bar is past the start.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            if (audioCacheService.isCached(getCurrentUrl())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Cases that break (11, 14 and 15) fall through to the analytics play event at the end; every
     * other case returns early without logging.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case 11: // download and play
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        // Each autoplay download gets a fresh id from IdGenerator for its play
                        // PendingIntent, which the cache service uses to start playback once the
                        // download ends.
                        int notificationId = IdGenerator.nextId();
                        PendingIntent resumeIntent = Podcast_1626919764_e1c9921cc0.createPlayPendingIntent(this, playlist, trackIndex,
                                track.title, notificationId);
                        if (audioCacheService != null) {
                            audioCacheService.startDownloadWithAutoplay(getCurrentUrl(), false, true, resumeIntent);
                        } else {
                            Intent serviceIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentUrl());
                            serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", resumeIntent);
                            startService(serviceIntent);
                        }
                    } else {
                        return true;
                    }
                } else {
                    return true;
                }
                break;
            case 12: // download
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentUrl(), false);
                } else {
                    Intent serviceIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentUrl());
                    serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                return true;
            case 13: // cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            case 14: // stream
                playTrack(PlayerType.STREAM);
                break;
            case 15: // play
                playTrack(playMode);
                break;
            case 16: // pause
                if (isCurrentPlaying()) {
                    pausePlayback();
                }
                return true;
            case 17: // stop
                if (isPlaylistActive()) {
                    Intent serviceIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
                return true;
            case 18: // rewind
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem track = playlist.getCurrentItem();
                        if (track != null) {
                            audioCacheService.setPosition(track.url, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        // Returns here after resetting the visible bar; the outer return covers
                        // every other path.
                        return true;
                    }
                }
                return true;
            case 19: // delete
                if (audioCacheService != null) {
                    audioCacheService.deleteCached(getCurrentUrl());
                } else {
                    Intent serviceIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentUrl());
                    startService(serviceIntent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast Episode", "Play", "Podcast_1626919764_e1c9921cc0");
        return true;
    }

    @Override
    protected void setContentView() {
        // Sets the layout that holds the ViewStub, seek bar and text views which onCreate and the
        // other methods look up.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A vibrant color of -1 leaves the backgrounds unchanged. The body text color always goes to
     * applyTintColor, where -1 falls back to the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int bodyTextColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;

            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }

            LinearLayout contentHeader = findViewById(R.id.episode_header);
            if (contentHeader != null) {
                contentHeader.setBackgroundColor(toolbarColor);
            }
        }

        applyTintColor(bodyTextColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker whether the parent screen can be reached.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDestroy()
    {
        // Stops the blink timer before the activity is torn down.
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // blinkTimer and mgr are created first because onStart registers receivers through mgr and
        // the blink helpers use the timer.
        super.onCreate(savedInstanceState);
        blinkTimer = new BlinkTimer(blinkRunnable);
        mgr = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1626919764_e1c9921cc0_activity_title);

        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.episode_controls);
            // NO_ID leaves the inflated root with the id from its own layout; if inflation returns
            // null, the stub is hidden.
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Both buttons and the buttons area open the episode context menu on long press.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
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

        if (appId == -1) {
            appId = AppUtils.getActivityIndex(this, "com.mivorio.dev805483.app912635.Podcast_1626919764_e1c9921cc0");
        }

        if (savedInstanceState != null) {
            // onStart shows this restored index once it has fetched the playlist.
            trackIndex = savedInstanceState.getInt(STATE_TRACK);

            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int start = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1626919764_e1c9921cc0_PlaylistManager.getPlaylist();
                showTrack(start);
            }
        }

        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);
        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Applies the theme's toolbar text color until onToolbarSwatchReady supplies a swatch
        // color.
        applyTintColor(-1);
    }

    /**
     * Makes the new intent current, so later getIntent calls see its extras. It switches to the
     * shared playlist when one exists, then shows TRACK_INDEX if given; a -1 index keeps the
     * current track.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        setIntent(intent);
        Playlist popupPlaylist = Podcast_1626919764_e1c9921cc0_PlaylistManager.getPlaylist();
        if (popupPlaylist != null) {
            playlist = popupPlaylist;
        }
        int start = intent.getIntExtra("TRACK_INDEX", -1);
        if (start != -1) {
            showTrack(start);
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes explicitly before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);
    }
}
