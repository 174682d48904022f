/*
 * Drives the screen for one podcast episode. It shows the selected track of a shared playlist,
 * plays, pauses, seeks and downloads it, and mirrors the state of a bound playback service and a
 * bound cache service. onStart takes the playlist from the playlist manager, loads the track into
 * the views, binds both services and registers three local broadcast receivers; onStop saves the
 * cache, unbinds and unregisters them. User actions go to a service through its bound reference,
 * or by starting it with an action intent when that reference is null. Callbacks and broadcasts
 * flow back into shared helpers keyed on trackIndex and the shown file URI.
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
 * Most methods read the same mutable fields: playlist and trackIndex pick the shown item, while
 * audioService and audioCacheService stay null until their connections fire and become null again
 * after onStop, so nearly every path checks them before use.
 */
public class Podcast_1626919772_1880d212a1_Episode extends MivorioActivity {
    /**
     * Static, so every instance shares it; when false the context menu leaves out the two download
     * entries and onPrepareOptionsMenu hides all three cache items.
     */
    private static boolean downloadEnabled = true;
    /**
     * One checker shared by every instance; isParentReachable passes it this activity and a fixed
     * key.
     */
    private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();
    /**
     * -1 means the analytics index has not been looked up yet; onCreate fills it once, and
     * loadTrack passes it to AppUtils to build the tracked title.
     */
    int analyticsIndex = -1;
    /**
     * Set once bindService has been called for the playback service and cleared in onStop, so
     * onStart does not bind a second time while a connection is still pending.
     */
    private boolean bindPending;
    /**
     * Non-null only between a successful onServiceConnected and either onServiceDisconnected or
     * onStop.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private boolean cacheBound;
    /**
     * Same guard as bindPending, but for the cache service connection.
     */
    private boolean cacheBindPending;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Flipped on every blink tick; its value decides whether the next tick shows or hides the
     * current-time label.
     */
    private boolean blinkVisible;
    /**
     * Index of the shown item in playlist, or -1 when none is loaded. It is saved under the key
     * Track and compared with the service's current index to tell whether the service is on this
     * screen's track.
     */
    private int trackIndex = -1;
    private int toolbarColor;
    private boolean shareEnabled = true;
    /**
     * Starting value only; onStart replaces it with the play mode from preferences, and the play
     * button and the Play context entry pass it to playTrack.
     */
    private PlayerType playMode = PlayerType.STREAM;
    private LocalBroadcastManager broadcastManager;
    /**
     * Can be replaced by the service's own instance on connect, or by the manager's playlist in
     * onStart and onNewIntent; nearly every helper reads it.
     */
    private Playlist playlist;
    /**
     * Set in onCreateOptionsMenu and null until the menu is first created, so every helper checks
     * these four references before touching them.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Runs the delayed status reset that is posted after a DELETED cache broadcast.
     */
    private final Handler handler = new Handler();
    private ProgressBar downloadProgress;
    /**
     * Kept when applyToolbarTint receives the no-colour value and the toolbar theme attribute
     * resolves to 0.
     */
    private int tintColor = 0xdfffffff;
    /**
     * Each listener is created once, so updatePlayButtons can swap the two on the buttons area
     * without allocating new ones.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Unwraps the service from the binder's reference; a null result returns early and leaves
        // serviceBound false. With a playlist of its own, the screen hands it to a service whose
        // list is missing or empty. When both hold the same list, it adopts the service's
        // instance. It replaces a different list only when the service is not preparing, playing
        // or paused. In every other case the service keeps its own list.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            if (audioService == null) {
                return;
            }
            serviceBound = true;
            // Runs before the playlist reconciliation, so the seek bar reflects the service state
            // exactly as it was found on connect.
            updateSeekBar();
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                } else if (servicePlaylist.state != AudioService.PlaybackState.Preparing && servicePlaylist.state != AudioService.PlaybackState.Playing && servicePlaylist.state != AudioService.PlaybackState.Paused) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                supportInvalidateOptionsMenu();
                // When the service is paused on this screen's track and holds the same item, the
                // blink timer is stopped and the time label keeps its current text.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem ci = playlist.getCurrentItem();
                    if (ci != null && ci.isSameAs(audioService.getCurrentItem())) {
                        stopProgressUpdates();
                    }
                }
                return;
            }
            Playlist servicePlaylist = audioService.getPlaylist();
            // Without a playlist of its own, the screen adopts a non-empty player type 2 list from
            // the service, provided its class name equals this class or contains its partial class
            // name. It then loads that list's current track.
            if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                String cn = Podcast_1626919772_1880d212a1_Episode.this.getClass().getName();
                if (cn.equals(servicePlaylist.className) || cn.contains(servicePlaylist.partialClassName)) {
                    playlist = servicePlaylist;
                    loadTrack(playlist.getCurrentIndex());
                }
            }
        }

        // Runs when the service connection drops; clearing the reference sends every helper into
        // its not-bound branch.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
            audioService = null;
        }
    };
    /**
     * On connect it selects the shared cache file and merges this podcast's own cache file into
     * it. It then shows the cached status of the shown item and restores that item's stored
     * position. The position is not restored when the playback service is on this exact playlist
     * and track, so the live position is left alone.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            if (audioCacheService != null) {
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast_1626919772_1880d212a1_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatusFor(item.uri);
                        boolean playingTrack = false;
                        if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentIndex == trackIndex) {
                            playingTrack = true;
                        }
                        if (!playingTrack) {
                            restoreProgress(item.uri);
                        }
                    }
                    // Menu visibility depends on the cache service, so it is recomputed as soon as
                    // the service arrives, even when no item exists at trackIndex.
                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCacheService = null;
        }
    };
    private boolean serviceBound;
    /**
     * Each tick toggles the current-time label; the null check covers ticks that arrive before the
     * label has been looked up.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once per second. It writes the seek bar and time label only when the
     * service is on this playlist and track. The next tick is posted whenever the service is
     * playing, so the loop ends the first time the service is not playing or seekBar or
     * audioService is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                if ((audioService.isPlaying() || audioService.isPaused())) {
                    boolean fgAudio = false;
                    if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                        fgAudio = true;
                    }
                    if (fgAudio && audioService.currentIndex == trackIndex) {
                        // A position of 0 or below shows as the start, 0:00, rather than a
                        // formatted time.
                        int pos = audioService.getPosition();
                        if (pos > 0) {
                            seekBar.setProgress(pos);
                            String time = TimeFormatter.formatMillis(pos);
                            setCurrentTime(time);
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Looks the seek bar up lazily; onStop clears the field, so the first call after a restart
     * finds the view again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Example: a cache entry reporting DOWNLOADED gives DOWNLOADED. NONE, or no bound cache
     * service, gives the fallback, such as PLAYING from syncWithService.
     */
    private CacheItem.CacheState resolveCacheStatus(String fileName, CacheItem.CacheState fallback) {
        // Prefer the state stored in the cache, otherwise use the fallback
        CacheItem.CacheState result = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            result = audioCacheService.getStatus(fileName);
        }
        if (result == CacheItem.CacheState.NONE) {
            result = fallback;
        }
        return result;
    }

    /**
     * Picks a colour and applies it as an SRC_IN filter to the play and pause images and as the
     * text colour of five labels. Each view is skipped when the layout lacks it. Only the
     * no-colour value 0xffffffff triggers the theme lookup; any other value, including a text
     * colour passed from onToolbarSwatchReady, is used as given.
     */
    private void applyToolbarTint(int swatchColor) {
        if (swatchColor == 0xffffffff) {
            // If no color given, use toolbar theme's text color
            int toolbarTheme = ThemeUtils.resolveAttribute(
                    Podcast_1626919772_1880d212a1_Episode.this, R.attr.toolbar_theme);
            // A theme attribute that does not resolve leaves the previous tintColor in place.
            if (toolbarTheme != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils
                        .wrapTheme(Podcast_1626919772_1880d212a1_Episode.this, toolbarTheme));
            }
        } else {
            tintColor = swatchColor;
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }
        tv = (TextView) findViewById(R.id.status_text);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }
        tv = (TextView) findViewById(R.id.track_text);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }
        tv = (TextView) findViewById(R.id.date_text);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }
    }

    /**
     * Starts the service so it keeps running apart from this binding, then binds only if not bound
     * yet. When already bound, it refreshes the seek bar instead, because onServiceConnected will
     * not run again.
     */
    private void startPlaybackService(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            bindPending = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Update seek bar
            updateSeekBar();
        }
    }

    /**
     * Skips ids already in the menu, so the builder can request the same entry from more than one
     * branch without creating duplicates.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleId) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, titleId);
        }
    }

    /**
     * Looks the label up lazily. STOPPED and READY clear the text; every other state shows the
     * label the state supplies for this context.
     */
    private void setStatusText(CacheItem.CacheState state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
                // Hide status text when stopped or ready
                statusText.setText("");
            } else {
                statusText.setText(state.getLabel(
                        Podcast_1626919772_1880d212a1_Episode.this));
            }
        }
    }

    /**
     * Does nothing unless the playlist holds trackIndex. First it hands this playlist to the
     * service as player type 2 and prepares it. Local, cached and remote-only items then get a
     * PLAY intent at once. Downloadable items play from a cached file if there is one, stream when
     * playerType is STREAM, and otherwise start a download. An item matching none of these gets
     * only the prepare.
     */
    private void playTrack(PlayerType playerType) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // Set playlist and change service mode
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.prepare(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local and cached files and live streams are played directly
                if (item.isLocal() || item.isCached() || item.isRemoteOnly()) {
                    final Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
                    // The seek bar progress becomes the start offset and is also stored as this
                    // file's progress, so a track left at a stored position resumes from there.
                    int seekTo = getSeekPosition();
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", seekTo);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress2(item.uri, seekTo);
                    }
                    setStatusText(CacheItem.CacheState.PLAYING);
                    startPlaybackService(intent);
                } else {
                    // Only this downloadable branch needs the cache service; without it the user
                    // gets the unable-to-access-cache toast.
                    if (!item.isRemoteOnly() && item.isDownloadable()) {
                        if (audioCacheService != null) {
                            if (audioCacheService.hasCachedFile(item.uri)) {
                                // File has been downloaded, play from local file
                                final Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekPosition();
                                intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", seekTo);
                                audioCacheService.setProgress2(item.uri, seekTo);
                                // PLAYING is the default label. It becomes STREAMING only when the
                                // service's current item is this file and the service is still
                                // streaming it.
                                CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
                                if (audioService != null) {
                                    AudioItem currentItem = audioService.getCurrentItem();
                                    if (isCurrentFile(currentItem.uri)) {
                                        if (audioService.isStreamingCurrent()) {
                                            state = CacheItem.CacheState.STREAMING;
                                        }
                                    }
                                }
                                setStatusText(state);
                                startPlaybackService(intent);
                            } else {
                                if (playerType == PlayerType.STREAM) {
                                    // User wants to listen with the streaming player
                                    final Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                    intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
                                    intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
                                    int seekTo = getSeekPosition();
                                    intent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", seekTo);
                                    audioCacheService.setProgress2(item.uri, seekTo);
                                    // Mirrors the case above: STREAMING by default, and PLAYING
                                    // when the service's current item is this file and the service
                                    // already has it cached.
                                    CacheItem.CacheState state = CacheItem.CacheState.STREAMING;
                                    if (audioService != null) {
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        if (isCurrentFile(currentItem.uri)) {
                                            if (audioService.isCurrentCached()) {
                                                // File has been cached already
                                                state = CacheItem.CacheState.PLAYING;
                                            }
                                        }
                                    }
                                    setStatusText(state);
                                    startPlaybackService(intent);
                                } else {
                                    // User wants download - first check if the file can be downloaded
                                    // (e.g. not already being downloaded)
                                    if (isDownloadable(item.uri)) {
                                        // Check that item has an URI
                                        String uri = item.uri;
                                        // A null or empty URI skips the download silently, without
                                        // a toast.
                                        if (uri != null && uri.length() > 0) {
                                            if (NetworkState.isStorageAvailable()) {
                                                // Stores the current seek position before the
                                                // download starts, so the file keeps its resume
                                                // point.
                                                audioCacheService.setProgress2(item.uri, getSeekPosition());
                                                // A false return means the download could not be
                                                // started and is reported with a long toast.
                                                if (!audioCacheService.download(uri, true)) {
                                                    Toast.makeText(Podcast_1626919772_1880d212a1_Episode.this,
                                                            R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                                }
                                            } else {
                                                Toast.makeText(Podcast_1626919772_1880d212a1_Episode.this,
                                                        R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            Toast.makeText(Podcast_1626919772_1880d212a1_Episode.this,
                                    R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks the three views up lazily. While playing, the shared buttons area gets the pause
     * listener and only the pause button is visible. Otherwise it gets the play listener and only
     * the play button is shown.
     */
    private void updatePlayButtons(boolean isPlaying) {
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
     * Returns false when no cache service is bound. Otherwise it is true for every state except
     * QUEUED, DOWNLOADING, DOWNLOADED and PLAYING; for example, NONE, CANCELLED and ERROR all
     * allow a new download.
     */
    private boolean isDownloadable(String itemUri) {
        if (audioCacheService == null) return false;
        CacheItem.CacheState state = audioCacheService.getStatus(itemUri);
        return state != CacheItem.CacheState.QUEUED &&
                state != CacheItem.CacheState.DOWNLOADING &&
                state != CacheItem.CacheState.DOWNLOADED &&
                state != CacheItem.CacheState.PLAYING;
    }

    /**
     * An index without an item leaves everything unchanged, including trackIndex. Otherwise it
     * fills the header views, then refreshes the status, download bar, stored position, total
     * time, menus and service sync in that order. Last, it records a Show Track analytics event
     * with the episode title.
     */
    private void loadTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;
                String title = item.title;
                String description = item.description;
                String date = "";
                // A published string that parses is shown relative to now, at minute resolution
                // with abbreviated forms. One that does not parse is shown raw, and an empty or
                // null one hides the date view.
                if (item.published != null && item.published.length() > 0) {
                    Date d = DateParser.parse(item.published);
                    Date now = new Date();
                    if (d != null) {
                        date = DateUtils.getRelativeTimeSpanString(d.getTime(),
                                now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = item.published;
                    }
                }

                TextView tv = (TextView) findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText(title);
                }

                tv = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // Shown one-based: trackIndex 2 in a playlist of 10 gives the format arguments
                    // 3 and 10.
                    String info = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (tv != null) {
                        tv.setText(info);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                tv = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (tv != null) {
                        tv.setText(date);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                tv = (TextView) findViewById(R.id.description_text);
                if (tv != null) {
                    // A null description shows the no-description string; an empty description is
                    // shown as it is.
                    tv.setText(description == null ? getString(R.string.no_description) : description);
                }

                // Hide artist
                TextView heading = (TextView) findViewById(R.id.artist_heading);
                View line = findViewById(R.id.artist_line);
                tv = (TextView) findViewById(R.id.artist_text);
                if ("".length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText("");
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                updateStatusFor(item.uri);
                // Keeps the download bar only while the new item's file is DOWNLOADING. Any other
                // state hides it, including the NONE returned when no cache service is bound.
                if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Shows the cached position first; syncWithService below may then overwrite it
                // with live state from the service.
                restoreProgress(item.uri);

                // Set total time
                if (item.duration > 0) {
                    // The duration is in seconds, while the seek bar works in milliseconds: a 125
                    // second item gives a max of 125000. A duration of 0 or below leaves the
                    // previous total time and max in place.
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // Both menu helpers read trackIndex and getCurrentFile, so they run after
                // trackIndex has been updated above.
                updateGoToTrackItem();

                updateCacheMenuItems();

                // If is "Playing" sync the progress etc. to current service
                syncWithService();

                getActivityTitleForAnalytics();
                Analytics.track("Podcast (" + AppUtils.getActivityTitle(
                        Podcast_1626919772_1880d212a1_Episode.this, analyticsIndex) + ")",
                        "Show Track", title);
            }
        }
    }

    /**
     * True when the service holds the same playlist as this screen, whichever track it is on.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Only DOWNLOADING counts here; a download that is still QUEUED gives false.
     */
    private boolean isDownloading(String itemUri) {
        if (audioCacheService == null) return false;
        return audioCacheService.getStatus(itemUri) == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Compares the playlist's current index with the shown track without asking the service.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Used wherever a download still waiting in the queue should count as cancellable as well.
     */
    private boolean isQueuedOrDownloading(String itemUri) {
        if (audioCacheService == null) return false;
        CacheItem.CacheState state = audioCacheService.getStatus(itemUri);
        return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Stricter than isPlaylistPlaying: the service must be on this playlist and at this exact
     * index. Whether audio is actually playing is not checked.
     */
    private boolean isPlayingCurrentTrack() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
    }

    /**
     * Null, empty, or any name other than the shown item's URI gives false, so broadcasts about
     * other files are ignored.
     */
    private boolean isCurrentFile(String fileUri) {
        return fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFile());
    }

    /**
     * Returns NONE when the cache service is not bound.
     */
    private CacheItem.CacheState getCacheStatus(String itemUri) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(itemUri);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * Acts only when the service is on this playlist and track. The cache entry is marked PAUSED
     * before the PAUSE intent is sent, so cache status reads show PAUSED before the service
     * reports its own state change.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null &&
                (playlist.isSameAs(audioService.getPlaylist())) && audioService.currentIndex == trackIndex) {
            // This item is currently played/loading, pause and change state
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
            }
            final Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Returns 0 when the layout has no seek bar.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex. Callers that
     * compare file names require a non-empty name, so this never matches a broadcast.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Shows free text, unlike setStatusText, which maps a cache state to its label.
     */
    private void setStatusMessage(String statusMessage) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(statusMessage);
        }
    }

    /**
     * Without a cache service the status text is left as it was.
     */
    private void updateStatusFor(String fileName) {
        if (audioCacheService != null) {
            CacheItem.CacheState state = audioCacheService.getStatus(fileName);
            setStatusText(state);
        }
    }

    /**
     * Looks the download bar up lazily and hides it if the layout has one.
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
     * A stored position above zero is applied. A zero or missing value resets the seek bar to
     * the start.
     */
    private void restoreProgress(String fileName) {
        // Nothing changes when the cache service is not bound. Reads go through the seek bar
        // getter, so this still works after onStop has cleared the field.
        if (audioCacheService != null) {
            // Get stored progress (if any)
            int progress = audioCacheService.getProgress(fileName);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatMillis(progress));
            } else if (getSeekBar() != null) {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
        }
    }

    /**
     * Visible only when the service plays this playlist, a track is loaded and the playlist's
     * current index differs from the shown one. The menu is invalidated only when the visibility
     * actually changes.
     */
    private void updateGoToTrackItem() {
        if (gotoTrackItem != null) {
            boolean show = false;
            boolean isVisible = gotoTrackItem.isVisible();
            if (audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack()) {
                show = true;
            }
            if (isVisible != show) {
                gotoTrackItem.setVisible(show);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Looks the total-time label up lazily.
     */
    private void setTotalTime(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Recomputes the visibility of Download, Cancel Download and Delete, and invalidates the menu
     * once, only if one of them changed. Download needs a downloadable, uncached item in a state
     * that allows downloading. Cancel needs the same kind of item in state DOWNLOADING, and Delete
     * needs a cached file. Without a cache service or playlist, all three are hidden.
     */
    private void updateCacheMenuItems() {
        boolean changed = false;

        if (audioCacheService != null && playlist != null) {
            String fileUri = getCurrentFile();

            boolean canBeDownloaded = false;
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isDownloadable()) {
                // Both the Download and Cancel decisions require that the file is not yet in the
                // cache.
                canBeDownloaded = !audioCacheService.hasCachedFile(fileUri);
            }

            // Set download item visibility
            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean show = canBeDownloaded && isDownloadable(fileUri);
                if (isVisible != show) {
                    changed = true;
                    downloadItem.setVisible(show);
                }
            }

            // Set cancel download item visibility
            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean show = canBeDownloaded && isDownloading(fileUri);
                if (isVisible != show) {
                    changed = true;
                    cancelDownloadItem.setVisible(show);
                }
            }

            // Set delete item visibility
            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean show = false;
                if (item != null && item.isDownloadable()) {
                    show = audioCacheService.hasCachedFile(getCurrentFile());
                }
                if (isVisible != show) {
                    changed = true;
                    deleteItem.setVisible(show);
                }
            }
        } else {
            // Set download item visibility
            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean show = false;
                if (isVisible != show) {
                    changed = true;
                    downloadItem.setVisible(show);
                }
            }

            // Set cancel download item visibility
            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean show = false;
                if (isVisible != show) {
                    changed = true;
                    cancelDownloadItem.setVisible(show);
                }
            }

            // Set delete item visibility
            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean show = false;
                if (isVisible != show) {
                    changed = true;
                    deleteItem.setVisible(show);
                }
            }
        }

        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Looks the current-time label up lazily.
     */
    private void setCurrentTime(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Brings the buttons, blink timer and status in line with the service. If the service is on
     * another track, the play button shows, the blink starts and the method returns. Playing
     * refreshes the seek bar and starts the blink; Paused stops it; Stopped resets to the start.
     * Playing and Stopped prefer the cached state, so a DOWNLOADED file shows DOWNLOADED rather
     * than PLAYING.
     */
    private void syncWithService() {
        if (audioService != null) {
            boolean sameTrack = isPlayingCurrentTrack();
            // Pause appears only while the service is playing this exact track.
            updatePlayButtons(audioService.isPlaying() && sameTrack);
            if (!sameTrack) {
                startProgressUpdates();
                return;
            }
            CacheItem.CacheState state;
            AudioService.PlaybackState ps = audioService.getState();
            if (ps == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                startProgressUpdates();

                state = resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING);

            } else if (ps == AudioService.PlaybackState.Paused) {
                stopProgressUpdates();

                state = CacheItem.CacheState.PAUSED;

            } else {
                if (ps == AudioService.PlaybackState.Stopped) {
                    resetProgress();
                    startProgressUpdates();

                    state = resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED);

                } else {
                    if (ps == AudioService.PlaybackState.Preparing) {
                        startProgressUpdates();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isDownloadable()) {
                                boolean cached = false;
                                if (audioCacheService != null) {
                                    cached = audioCacheService.hasCachedFile(item.uri);
                                }
                                if (!cached) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    // Returning here keeps setStatusText from overwriting the buffering message.
                    // Any state other than Preparing that reaches this branch also ends here
                    // without a status change.
                    return;
                }
            }
            setStatusText(state);
        }
    }

    /**
     * Uses the same lazy lookup as getSeekBar; the time label is reset even when there is no seek
     * bar.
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
     * Always looks the seek bar up again. When the service knows its position and is on this
     * track, the max and total time come from the service's duration and the progress from its
     * position, and a poll is scheduled while it plays. Otherwise the stored cache position is
     * shown. It then installs the drag listener and sets the play or pause button.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            // Whether the service is playing this playlist at this track
            boolean fgAudio = false;
            if (playlist != null && playlist.isSameAs(audioService.getPlaylist())
                    && audioService.currentIndex == trackIndex) {
                fgAudio = true;
            }

            if (audioService.isPositionKnown() && fgAudio) {
                // The service's duration replaces the max that loadTrack derived from the item's
                // duration.
                seekBar.setMax(audioService.getDuration());
                int pos = audioService.getPosition();
                String time;
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    time = TimeFormatter.formatMillis(pos);
                } else {
                    seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTime(time);
                int d = audioService.getDuration();
                time = "0:00";
                // A duration of 0 or below shows 0:00 as the total time.
                if (d > 0) {
                    time = TimeFormatter.formatMillis(d);
                }
                setTotalTime(time);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && item != null) {
                    int progress = audioCacheService.getProgress(item.uri);
                    String text = "0:00";
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        text = TimeFormatter.formatMillis(progress);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(text);
                } else {
                    seekBar.setProgress(0);
                }
            }
            // A new listener is installed on every call, replacing the previous one.
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        // Only user drags act. The service seeks only when it is on this playlist
                        // and track, but the label and the stored cache position update on every
                        // drag. A position chosen while another track plays is therefore kept for
                        // this file.
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress,
                                                      boolean fromUser) {
                            boolean fgAudio = false;
                            if (fromUser && audioService != null) {
                                if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                                    fgAudio = true;
                                }
                                if (fgAudio && audioService.currentIndex == trackIndex) {
                                    audioService.seekTo(progress);
                                }
                                String time = TimeFormatter.formatMillis(progress);
                                setCurrentTime(time);
                                if (audioCacheService != null) {
                                    // Store the latest progress value in the cache
                                    audioCacheService.setProgress2(getCurrentFile(), progress);
                                }
                            }
                        }
                    });
            // Pause shows only when the service is playing and is on this playlist and track.
            updatePlayButtons(audioService.isPlaying() && fgAudio);
        }
    }

    /**
     * Only stops the blink timer; it does not change the label's visibility.
     */
    private void stopProgressUpdates() {
        if (blinkTask != null) {
            blinkTask.stop();
        }
    }

    /**
     * Does nothing until the current-time label has been looked up. Once it has, the label is made
     * visible right away as the blink timer starts.
     */
    private void startProgressUpdates() {
        if (blinkTask != null && currentTimeText != null) {
            blinkTask.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1626919772_1880d212a1_activity_title);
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
     * The class names of possible parent screens come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Delegates to the shared static checker with this activity and the fixed key material.
     */
    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.check(this, "material");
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
     * Handles the context entries that onCreateContextMenu adds, by their numeric ids 11 to 19.
     * Entries that return inside the switch skip analytics. Download and Play with an existing
     * item, Stream and Play break out of the switch and record the Play event at the end. Cache
     * actions use the bound cache service when present; otherwise they start it with an action
     * intent carrying the file URI.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 11: {
                // "Download and Play"
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A fresh request code keeps this pending intent distinct from earlier
                        // ones, because PendingIntent matching ignores extras.
                        int requestCode = IdGenerator.next();
                        // Create pending intent, to be re-used in different player variants
                        PendingIntent playIntent = Podcast_1626919772_1880d212a1.
                                createPlayPendingIntent(this, playlist,
                                        trackIndex, audioItem.title, requestCode);

                        // The bound path passes the pending intent directly; the unbound path
                        // sends the same URI, the AUTOPLAY flag and the pending intent as extras
                        // of a DOWNLOAD action.
                        if (audioCacheService != null) {
                            audioCacheService.downloadWithOptions(getCurrentFile(),
                                    false, true, playIntent);
                        } else {
                            final Intent startIntent = new Intent(
                                    "com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            startIntent.putExtra(
                                    "com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFile());
                            startIntent.putExtra(
                                    "com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                            startIntent.putExtra(
                                    "com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", playIntent);
                            startService(startIntent);
                        }
                        break;
                    }
                }
                // Reached only when there is no playlist or no item at trackIndex; it returns
                // without recording analytics.
                return true;
            }
            case 12: {
                // "Download"
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    final Intent startIntent = new Intent(
                            "com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                    startIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI",
                            getCurrentFile());
                    startIntent.putExtra(
                            "com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                    startService(startIntent);
                }
                return true;
            }
            case 13: {
                // "Cancel Download"
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            }
            case 14:
                // "Stream"
                playTrack(PlayerType.STREAM);
                break;
            case 15:
                // "Play"
                playTrack(playMode);
                break;
            case 16:
                // "Pause"
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case 17:
                // "Stop"
                if (isPlaylistPlaying()) {
                    // Stops the service whenever it is on this playlist, even when it is on a
                    // track other than the shown one.
                    final Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:
                // "Rewind"
                if (isPlaylistPlaying()) {
                    // isPlaylistPlaying guarantees audioService is non-null here. The stored
                    // position is reset to 0 for the playlist's current item, but the seek bar is
                    // reset only when that item is the shown track.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        // Update player cache with the latest progress value
                        AudioItem ci = playlist.getCurrentItem();
                        if (ci != null) {
                            audioCacheService.setProgress2(ci.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19: {
                // "Delete"
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFile());
                } else {
                    final Intent deleteIntent = new Intent(
                            "com.mivorio.dev805483.app912635.AudioCache.action.DELETE",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                    deleteIntent.putExtra(
                            "com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFile());
                    startService(deleteIntent);
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        // Track play across play modes
        Analytics.track("Podcast Episode", "Play", "Podcast_1626919772_1880d212a1");
        return true;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager is obtained here so onStart can register the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1626919772_1880d212a1_activity_title);

        // Inflate player (if layout available)
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.episode_controls);
            // The inflated layout keeps the id from its own root instead of
            // taking the stub's.
            controls.setInflatedId(View.NO_ID);
            // A null inflate result hides the stub, so no empty control area remains.
            if (controls.inflate() == null) {
                // Hide controls
                controls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering the buttons for a context menu makes a long press open the menu built in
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

        // Find analytics index
        if (analyticsIndex == -1) {
            // Looked up once per instance; -1 means it has not been found yet.
            analyticsIndex = AppUtils.getActivityIndex(this,
                    "com.mivorio.dev805483.app912635.Podcast_1626919772_1880d212a1");
        }

        // If restoring state, fetch stored track index
        if (savedInstanceState != null) {
            // The saved index is kept in trackIndex, and onStart loads that track once it has
            // fetched the playlist.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null) {
                if (trackIndex != -1) {
                    // Initialize track view
                    loadTrack(trackIndex);
                }
            }
        }

        // If no track index at this time, fetch it from the intent
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                // Restore playlist
                playlist = Podcast_1626919772_1880d212a1_PlaylistManager.getCurrentPlaylist();

                // Initialize track view
                loadTrack(trackIndex);
            }
        }

        // Ad content goes into the contentAdLayout container; onDelayedAdLoad repeats the same
        // load.
        AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Direct hardware volume buttons to control the music stream volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set initial tint
        applyToolbarTint(0xffffffff);
    }

    /**
     * Builds the entries fresh for each long press from the current cache and playback state. When
     * the cache service or playlist is missing, only the header is set. A downloadable item not
     * yet cached gets download, cancel, stream, pause and stop entries as its state allows; any
     * other item gets play, pause and stop. Rewind appears once the seek bar is past 0, and Delete
     * when the file is cached.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService == null || playlist == null) return;

        AudioItem item = playlist.getItem(trackIndex);
        if (item != null && item.isDownloadable() && !audioCacheService.hasCachedFile(getCurrentFile())) {
            // Only add "Download and Play" and "Download" options if downloading is enabled and file
            // is downloadable
            if (downloadEnabled && isDownloadable(getCurrentFile())) {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }

            // Only add "Cancel Download" if currently queued or being downloaded
            if (isQueuedOrDownloading(getCurrentFile())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            // Add "Stream" option unless file is already being streamed, downloaded or played
            boolean canStream = true;
            String fileName = getCurrentFile();
            if (audioCacheService != null) {
                CacheItem.CacheState cacheState = audioCacheService.getStatus(fileName);
                // Any of these states means the file is already in use, so Stream is left out;
                // NONE and QUEUED, for example, keep it.
                if (cacheState == CacheItem.CacheState.STREAMING || cacheState == CacheItem.CacheState.DOWNLOADING ||
                        cacheState == CacheItem.CacheState.DOWNLOADED || cacheState == CacheItem.CacheState.PLAYING ||
                        cacheState == CacheItem.CacheState.PAUSED) {
                    canStream = false;
                }
            }
            if (canStream) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }

            // Only add "Pause" if is playing this track
            if (isPlayingCurrentTrack()) {
                // isPlayingCurrentTrack guarantees that audioService is non-null before isPlaying
                // is called.
                if (audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
            }

            // Only add "Stop" if is playing this track
            if (isPlayingCurrentTrack()) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        } else {
            if (audioService == null) {
                // With no service bound, isPlayingCurrentTrack is false, so the first test
                // short-circuits and Play is always added.
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                // Only add "Play" if is not playing this track
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }

                // Only add "Pause" if is playing this track
                if (isPlayingCurrentTrack()) {
                    if (audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                }

                // Only add "Stop" if is playing this track
                if (isPlayingCurrentTrack()) {
                    if (audioService.isPlaying() || audioService.isPaused()) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
        }
        // Reads the field directly, so Rewind is left out while the field is still null after
        // onStop until a lookup sets it again.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }
        if (audioCacheService.hasCachedFile(getCurrentFile())) {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Keeps references to four items so the update helpers can toggle them later without the menu
     * at hand. When sharing is enabled, the share item always sits in the toolbar with the share
     * icon; otherwise it is removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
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
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Stops the blink timer so it does not keep ticking after the activity is gone.
        blinkTask.stop();
        super.onDestroy();
    }

    /**
     * Handles a new launch intent while this activity already exists. setIntent makes later
     * getIntent calls, such as the one in onStart, see the new intent. The manager's playlist
     * replaces the current one only when it is non-null. The track is loaded only when the intent
     * names an index.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist p = Podcast_1626919772_1880d212a1_PlaylistManager.getCurrentPlaylist();
            if (p != null) {
                // New playlist available, use this one
                playlist = p;
            }

            // Initialize track view
            final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
    }

    /**
     * Stop, rewind, download, cancel and delete mirror the matching context-menu entries;
     * preferences opens the settings screen. Each handled item returns true, and unknown ids go to
     * the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.stop:
                if (isPlaylistPlaying()) {
                    final Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            case R.id.rewind:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        // Update player cache with the latest progress value
                        AudioItem ci = playlist.getCurrentItem();
                        if (ci != null) {
                            audioCacheService.setProgress2(ci.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            case R.id.goto_current_track:
                if (playlist != null) {
                    // -1 means the playlist has no current item, which is reported with a toast.
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        loadTrack(currentIndex);
                    } else {
                        Toast.makeText(Podcast_1626919772_1880d212a1_Episode.this,
                                R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Podcast_1626919772_1880d212a1_Episode.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.preferences: {
                final Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    final Intent startIntent = new Intent(
                            "com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                    startIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI",
                            getCurrentFile());
                    startIntent.putExtra(
                            "com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                    startService(startIntent);
                }
                break;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                break;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFile());
                } else {
                    final Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                break;
            // Builds the text sent with ACTION_SEND. The item title is followed by artist and
            // album, joined by a comma, and then the formatted date, all in parentheses, then a
            // space and the URI. For example, artist A, album B and a parseable date give Title
            // (A, B, date) uri. Without a playlist, the activity title is used instead.
            case R.id.share: {
                String msg = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(trackIndex);
                    if (ai != null) {
                        String fileTitle = ai.title, fileArtist = ai.artist,
                                fileAlbum = ai.album, filePublished = ai.published;

                        boolean ha = false;
                        String xtra = null;
                        if (fileArtist != null && fileArtist.length() > 0) {
                            ha = true;
                            xtra = fileArtist;
                        }
                        boolean hl = false;
                        if (fileAlbum != null && fileAlbum.length() > 0) {
                            hl = true;
                            if (xtra != null) {
                                xtra += ", " + fileAlbum;
                            } else {
                                xtra = fileAlbum;
                            }
                        }
                        boolean hd = false;
                        if (filePublished != null && filePublished.length() > 0) {
                            hd = true;
                        }
                        if (ha || hl || hd) {
                            fileTitle += " (";
                            if (ha) {
                                fileTitle += xtra;
                                if (hd) {
                                    // The date is appended only when it parses; with an artist or
                                    // album present, an unparseable date is simply left out.
                                    Date d = DateParser.parse(filePublished);
                                    if (d != null) {
                                        String dateText = DateUtils.formatDateTime(this,
                                                d.getTime(), DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL);
                                        fileTitle += ", " + dateText;
                                    }
                                }
                            } else {
                                if (hl) {
                                    fileTitle += xtra;
                                    if (hd) {
                                        Date d = DateParser.parse(filePublished);
                                        if (d != null) {
                                            String dateText = DateUtils.formatDateTime(this,
                                                    d.getTime(), DateUtils.FORMAT_SHOW_DATE |
                                                            DateUtils.FORMAT_ABBREV_ALL);
                                            fileTitle += ", " + dateText;
                                        }
                                    }
                                }
                            }
                            // Date only, without artist or album
                            if (hd && !ha && !hl) {
                                // The date-only case takes no comma prefix; if the date does not
                                // parse, the result is Title () followed by the URI.
                                Date d = DateParser.parse(filePublished);
                                if (d != null) {
                                    String dateText = DateUtils.formatDateTime(this,
                                            d.getTime(), DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL);
                                    fileTitle += dateText;
                                }
                            }
                            fileTitle += ")";
                        }
                        fileTitle += " ";
                        msg = fileTitle + ai.uri;
                    }
                    // Assigned even when no item was found, in which case the empty msg replaces
                    // the activity title.
                    title = msg;
                }
                // Share action pressed, create intent and start
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The composed text is inserted into the listening_to format string, which becomes
                // the shared text.
                String shareMessage = getString(R.string.listening_to, title);
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Sets visibility on every call, unlike the helpers that compare first. Go-to-track needs the
     * service on this playlist with a current index other than -1 and other than trackIndex.
     * Cancel Download also shows here for QUEUED items. All three cache items stay hidden when
     * downloads are disabled.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(isPlayingCurrentPlaylist &&
                        currentIndex != -1 && currentIndex != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String fileUri = getCurrentFile();
            boolean canBeDownloaded = false;
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isDownloadable()) {
                canBeDownloaded = !audioCacheService.hasCachedFile(fileUri);
            }

            // Set download item visibility
            if (downloadItem != null) {
                downloadItem.setVisible(canBeDownloaded && isDownloadable(fileUri));
            }
            // Set cancel download item visibility
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(canBeDownloaded && isQueuedOrDownloading(fileUri));
            }
            // Set delete item visibility
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isDownloadable() &&
                        audioCacheService.hasCachedFile(getCurrentFile()));
            }
        } else {
            // Set download item visibility
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            // Set cancel download item visibility
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            // Set delete item visibility
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stores trackIndex under Track so that onCreate can restore it after the activity is
     * recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * Takes the playlist from the manager if none is held, then loads the saved track or the
     * intent's TRACK_INDEX. It binds the playback service, and starts and binds the cache service,
     * each only when it is neither bound nor pending. Receivers are created and registered only
     * while their fields are null, which onStop restores when it unregisters them.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast_1626919772_1880d212a1_PlaylistManager.getCurrentPlaylist();
        }
        // A local index; loadTrack sets the field itself when the item exists.
        int trackIndex;
        if (playlist != null) {
            if (this.trackIndex != -1) {
                trackIndex = this.trackIndex;
                // Initialize track view
                loadTrack(trackIndex);
            } else {
                // Get track index from the intent
                Intent intent = getIntent();
                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        // Initialize track view
                        loadTrack(trackIndex);
                    }
                }
            }
        }

        // Read on every start, so a mode changed in the preferences screen takes effect on return.
        playMode = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;
            // The playback service is only bound here, not started; startPlaybackService starts it
            // when the user plays.
            Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;
            Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // BIND_IMPORTANT, on top of auto-create, raises the cache service process's priority
            // for as long as the binding lasts.
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            // When already bound, the same two cache files are selected and merged again, as on a
            // fresh connect.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast_1626919772_1880d212a1_cache.dat");
        }

        // Broadcast receivers
        if (audioReceiver == null) {
            IntentFilter audioIntentFilterReloadUI = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            audioIntentFilterReloadUI.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilterReloadUI.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            audioIntentFilterReloadUI.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            audioIntentFilterReloadUI.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            audioIntentFilterReloadUI.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioIntentFilterReloadUI);
            }
        }
        if (downloadReceiver == null) {
            // Add intent filter for receiver
            IntentFilter downloadIntentFilter = new IntentFilter(
                    "com.mivorio.dev805483.app912635.FileDownloader.broadcast.DOWNLOADED");
            downloadIntentFilter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS");
            downloadIntentFilter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED");
            downloadIntentFilter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR");
            downloadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                broadcastManager.registerReceiver(
                        downloadReceiver, downloadIntentFilter);
            }
        }
        if (cacheReceiver == null) {
            // Add intent filter for receiver
            IntentFilter cacheIntentFilter = new IntentFilter(
                    "com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED");
            cacheIntentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE");
            cacheIntentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheIntentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED");
            cacheIntentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED");
            cacheIntentFilter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");
            cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(
                        cacheReceiver, cacheIntentFilter);
            }
        }

        // Update UI
        updateSeekBar();
    }

    /**
     * Saves the cache through the static helper while the reference is still set. It then unbinds
     * both services and resets their bind flags so onStart can bind again. It also unregisters all
     * three receivers and drops the seek bar and status views, so the lazy getters look them up
     * again.
     */
    @Override
    public void onStop() {
        super.onStop();
        AudioCacheService.saveCache(this, audioCacheService);

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
            audioCacheService = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        statusText = null;
        seekBar = null;
    }

    /**
     * A swatch other than the no-colour value paints the control area and header with that colour.
     * The text colour is always passed to applyToolbarTint, where the same no-colour value falls
     * back to the theme's text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != 0xffffffff) {
            toolbarColor = swatchColor;
            // If swatchColor set, then use this on the control area
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
            ll = (LinearLayout) findViewById(R.id.episode_header);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }

        // Apply text tint
        applyToolbarTint(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Plays with the preferred mode and records a Play analytics event on every click.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            playTrack(playMode);

            getActivityTitleForAnalytics();
            // Track play across play modes
            Analytics.track("Podcast Episode", "Play", "Podcast_1626919772_1880d212a1");

        }
    }

    /**
     * pausePlayback ignores the click unless the service is on this playlist and track.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /** For registering BroadcastReceiver as inner class. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Acts on a state broadcast only when its player type is 2 and its current item matches
         * this playlist's current item at trackIndex. A matching state updates the buttons, seek
         * bar, blink timer and status the same way syncWithService does. Any other state broadcast
         * resets the screen to a stopped look.
         */
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            final String action = broadcastIntent.getAction();
            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                final String state = broadcastIntent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                final int mode =
                        broadcastIntent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                AudioItem ci = broadcastIntent.getParcelableExtra("com.mivorio.dev805483.app912635.extra.CURRENT_ITEM");
                boolean currentAudioState = false;
                if (mode == 2) {
                    if (playlist != null &&
                            ci != null && playlist.getCurrentIndex() == trackIndex &&
                            ci.isSameAs(playlist.getCurrentItem())) {
                        currentAudioState = true;
                    }
                }
                if (currentAudioState) {
                    // Enum valueOf needs the exact constant name; a missing or unknown STATE extra
                    // throws here.
                    AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(state);
                    updatePlayButtons(ps == AudioService.PlaybackState.Playing);
                    CacheItem.CacheState state2;
                    if (ps == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        startProgressUpdates();

                        state2 = resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING);

                    } else if (ps == AudioService.PlaybackState.Paused) {
                        stopProgressUpdates();

                        state2 = CacheItem.CacheState.PAUSED;

                    } else {
                        if (ps == AudioService.PlaybackState.Stopped) {
                            resetProgress();
                            startProgressUpdates();

                            state2 = resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED);

                        } else {
                            if (ps == AudioService.PlaybackState.Preparing) {
                                startProgressUpdates();
                                if (playlist != null) {
                                    AudioItem item = playlist.getItem(trackIndex);
                                    if (item != null && item.isDownloadable()) {
                                        boolean cached = false;
                                        if (audioCacheService != null) {
                                            cached = audioCacheService.hasCachedFile(item.uri);
                                        }
                                        if (!cached) {
                                            setStatusMessage(getString(R.string.buffering));
                                        }
                                    }
                                }
                            }
                            return;
                        }
                    }
                    setStatusText(state2);
                    // Go-to-track is refreshed only when the new state is Playing.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGoToTrackItem();
                    }
                } else {
                    // A broadcast for another player type, track or item leaves this screen
                    // looking stopped: the start position, the play button and a blinking time.
                    resetProgress();
                    updatePlayButtons(false);
                    startProgressUpdates();
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                // Update progress bar while playing
                String fileName = broadcastIntent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");

                if (isCurrentFile(fileName)) {
                    // The position defaults to 0 when the extra is missing; it moves the seek bar
                    // and is stored as this file's progress.
                    int position = broadcastIntent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }
                    if (audioCacheService != null) {
                        // Store the latest progress value in the cache
                        audioCacheService.setProgress2(fileName, position);
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do on text change
            } else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
                // A different index loads that track; loadTrack ignores -1 and any other index
                // without an item.
                int trackIndex = broadcastIntent.getIntExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast_1626919772_1880d212a1_Episode.this.trackIndex) {
                    loadTrack(trackIndex);
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                // The error label is shown only while the service is bound.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /** For registering BroadcastReceiver as inner class. */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            // Handles progress, cancel and error only for the shown file, matching the FROM_URI
            // extra against getCurrentFile.
            final String action = broadcastIntent.getAction();
            if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Update download progress
                String fileName = broadcastIntent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 &&
                        fileName.equals(getCurrentFile())) {
                    // Download is for current track
                    long progress = broadcastIntent.getLongExtra("com.mivorio.dev805483.app912635.extra.PROGRESS_BYTES", 0);
                    long total = broadcastIntent.getLongExtra("com.mivorio.dev805483.app912635.extra.TOTAL_BYTES", 0);
                    // With a known total, the status shows bytes so far of the total and the bar
                    // is scaled in kilobytes; the bar hides once progress reaches the total. A
                    // total of 0 shows only the bytes so far and leaves the bar unchanged.
                    if (total > 0) {
                        setStatusMessage(TimeFormatter.formatByteProgress(context, progress, total,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        int progressK = TimeFormatter.toKilobytes(progress);
                        int totalK = TimeFormatter.toKilobytes(total);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalK);
                            downloadProgress.setProgress(progressK);
                            downloadProgress.setVisibility(progressK < totalK ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatByteSize(context, progress,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Update download status
                String fileName = broadcastIntent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 &&
                        fileName.equals(getCurrentFile())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            } else if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR".equals(action)) {
                // Show error message
                String fileName = broadcastIntent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 &&
                        fileName.equals(getCurrentFile())) {
                    String msg = broadcastIntent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                    // A non-empty message is shown through the error_message format; otherwise the
                    // generic ERROR label is shown.
                    if (msg != null && msg.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message,
                                msg));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
        }
    }

    /** For registering BroadcastReceiver as inner class. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            // Branches act only when FROM_URI, or FILE for status changes, names the shown file.
            final String action = broadcastIntent.getAction();
            if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED".equals(action)) {
                // Update menu items once the cache files are loaded
                String fileName = broadcastIntent.getStringExtra(
                        "com.mivorio.dev805483.app912635.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals("audio_cache.dat") ||
                            fileName.equals("Podcast_1626919772_1880d212a1_cache.dat")) {
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // Update menu items for download state
                String fileName = broadcastIntent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 &&
                        fileName.equals(getCurrentFile())) {
                    updateCacheMenuItems();
                }
            } else {
                // Check for download completed broadcast
                if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                        "com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                    String fileName = broadcastIntent.getStringExtra(
                            "com.mivorio.dev805483.app912635.extra.FROM_URI");
                    if (fileName != null && fileName.length() > 0) {
                        // For the shown file, the download bar is hidden, the menus are updated
                        // and DOWNLOADED is shown before the cache entry itself is updated.
                        if (fileName.equals(getCurrentFile())) {
                            // Download is for current track
                            hideDownloadProgress();
                            updateCacheMenuItems();
                            setStatusText(CacheItem.CacheState.DOWNLOADED);

                            // Cache item has been downloaded
                            if (fileName != null && audioCacheService != null &&
                                    playlist != null) {
                                // Item has been downloaded - adjust seek position
                                // and set item status as appropriate
                                int retrievedPosition =  -1;
                                // The live position is read only when the service is on this
                                // track. Otherwise -1 keeps the stored progress, and only the
                                // status is set to DOWNLOADED.
                                if (isPlayingCurrentTrack()) {
                                    retrievedPosition = audioService.getPosition();
                                }
                                if (retrievedPosition != -1) {
                                    audioCacheService.setProgressAndStatus(fileName,
                                            retrievedPosition,
                                            CacheItem.CacheState.DOWNLOADED);
                                } else {
                                    audioCacheService.setStatus(fileName,
                                            CacheItem.CacheState.DOWNLOADED);
                                }
                            }
                        }
                    }
                } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED".equals(action)) {
                    String fileName = broadcastIntent.getStringExtra(
                            "com.mivorio.dev805483.app912635.extra.FROM_URI");
                    if (fileName != null && fileName.length() > 0 &&
                            fileName.equals(getCurrentFile())) {
                        setStatusMessage(context.getString(R.string.status_deleted));
                        // After a while, reset status to either "Playing", "Paused" or current item state
                        if (handler != null) {
                            // After 4500 ms the status returns to PLAYING or PAUSED from the
                            // service, or else to the file's cached state, and the menu items are
                            // refreshed. The runnable reads the fields when it runs, so if both
                            // services were unbound in between, the status stays as it is.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusText(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusText(CacheItem.CacheState.PAUSED);
                                        } else {
                                            if (audioCacheService != null) {
                                                setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                            }
                                        }
                                    } else {
                                        if (audioCacheService != null) {
                                            setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                        }
                                    }
                                    updateCacheMenuItems();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast_1626919772_1880d212a1_Episode.this,
                                context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED".equals(action)) {
                    // Update download status
                    String fileName = broadcastIntent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                    if (fileName != null && fileName.length() > 0 &&
                            fileName.equals(getCurrentFile())) {
                        setStatusText(CacheItem.CacheState.CANCELLED);
                        updateCacheMenuItems();
                    }
                } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR".equals(action)) {
                    // Show error message
                    String fileName = broadcastIntent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                    if (fileName != null && fileName.length() > 0 &&
                            fileName.equals(getCurrentFile())) {
                        String msg = broadcastIntent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                        if (msg != null && msg.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message,
                                    msg));
                        } else {
                            setStatusText(CacheItem.CacheState.ERROR);
                        }
                        updateCacheMenuItems();
                    }
                } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                    String fileName = broadcastIntent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");
                    if (fileName != null && fileName.length() > 0 &&
                            fileName.equals(getCurrentFile())) {
                        // Status change is for current track
                        String statusString =
                                broadcastIntent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATUS");
                        if (statusString != null) {
                            // valueOf requires the exact state name; an unknown string throws
                            // IllegalArgumentException.
                            CacheItem.CacheState state = CacheItem.CacheState.valueOf(statusString);
                            setStatusText(state);
                            updateCacheMenuItems();
                        }
                    }
                }
            }
        }
    }

}
