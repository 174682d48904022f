/*
 * Shows one audio playlist with play, pause, seek, skip, shuffle and repeat controls, and drives a
 * bound AudioService that does the actual playback. The playlist is either built at once from
 * resource arrays or, when expandable, loaded, expanded and saved by Audio610124_PlaylistManager,
 * whose results come back as local broadcasts to PlaylistManagerReceiver. onStart binds the
 * service and registers the receivers, and onStop undoes both, so broadcast-driven UI updates
 * happen only between those calls and only while isPlayingThisPlaylist holds. Per-track context
 * menus open a track-info dialog filled by background tasks, start the ringtone, notification and
 * alarm permission flow, share text and manage cached downloads.
 */
package com.mivorio.dev805483.app912635;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener of the transport buttons and as the row-click and row-context-menu
 * listener that refreshList hands to PlaylistAdapter; of the ad callbacks, onDelayedAdLoad is the
 * one overridden in this class.
 */
public class Audio610124
        extends MivorioActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener,
                   AdHelper.AdLoadListener,
                   AdHelper.AdStateListener {

    /**
     * Permission request codes, also kept in pendingPermissionType while a request is open;
     * requestSetSound and onRequestPermissionsResult map 1 (WRITE_PERMISSION_1, declared lower
     * down) to the ringtone, 2 to the notification sound and 3 to the alarm sound.
     */
    protected static final int WRITE_PERMISSION_2 = 2;
    protected static final int WRITE_PERMISSION_3 = 3;
    /**
     * Returned by getActivityTypeForAnalytics and lowercased by getAnalyticsEvent into
     * "audio_event"; the trackEvent calls below pass the same word as a literal.
     */
    protected static final String ANALYTICS_ACTIVITY_TYPE = "Audio";

    /**
     * One checker shared by all instances; isParentReachable delegates to it with this activity
     * and the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Ids for the showDialog/onCreateDialog mechanism: 3 is the indeterminate progress shown while
     * track details load, 2 the finished track-info dialog. They share numbers with the permission
     * codes but live in a separate id space.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * serviceBound turns true in onServiceConnected and false on disconnect or in onStop;
     * bindPending is raised before bindService so onStart does not issue a second bind while the
     * first is still outstanding, and onStop clears it after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * Toolbar swatch colour from onToolbarSwatchReady, applied to the music-controls bar
     * background.
     */
    private int toolbarColor;
    /**
     * Passed to AppUtils.getAppName when share text falls back to the app name; this class never
     * reassigns it.
     */
    int fallbackIconRes = -1;

    /**
     * Playback service taken from the binder in onServiceConnected and cleared in onDestroy;
     * nearly every method checks it for null because clicks and broadcasts can arrive before the
     * bind completes.
     */
    private AudioService audioService;

    /**
     * Cache service and its bind state, filled by cacheConnection; the cache context-menu actions
     * call cacheService directly when it is set and otherwise start AudioCacheService with an
     * intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheListener cacheListener;

    private static boolean firstLaunch = true;

    /**
     * Tints for the controls: activeColor for enabled or switched-on elements and inactiveColor
     * for the shuffle and repeat indicators in their off state. applyThemeColors overwrites both
     * once the theme or toolbar swatch is known.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Derives the two tints and applies them. With color == -1 the primary text colour of the
     * toolbar theme becomes activeColor; if that theme attribute is missing, activeColor keeps its
     * previous value. inactiveColor is the theme's secondary text colour, with activeColor passed
     * as its fallback. Called from onCreate with -1 and again from onToolbarSwatchReady with the
     * swatch's body text colour.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this,
                                                                 themeId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        // inactiveColor starts equal to activeColor so that without a toolbar theme the indicators
        // match the other controls instead of keeping an older tint.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(
                    this, themeId), activeColor);
        }

        // Each view is looked up and null-checked, so a layout lacking some of these controls is
        // tolerated.
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators get inactiveColor here regardless of mode; updateShuffleIndicator and
        // updateRepeatIndicator, run from onServiceConnected and the playlist receiver, retint
        // them to activeColor when a mode is on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }


    /**
     * Created on the thread that constructs the activity; the info-task callbacks post through it
     * so that dialog removal, field updates and showDialog run in order on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Inflated in onCreateDialog and kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Contents of the track-info dialog. They are filled either by fillStreamInfo or by the
     * TrackInfoTask listener, read by onPrepareDialog, and saved and restored through the instance
     * bundle so the dialog is rebuilt with the same text and scroll offset after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched; set before the progress dialog opens and cleared when
     * the result arrives or the lookup is cancelled. It is saved under "GettingTrackInfo", and a
     * non-null value on restore makes onCreate load the playlist with a zero maximum age.
     */
    AudioItem pendingItem;
    /**
     * Running detail lookup, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's URI by isLastBadChanged: when equal, the stream-info lookup is
     * skipped and empty stream info is shown. It is volatile and round-trips through the instance
     * bundle.
     */
    volatile String lastBadHtml;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retaining;
    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Refresh action from the options menu, or null when the menu lacks it or has not been built
     * yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested while refreshMenuItem was still null, so
     * onCreateOptionsMenu starts it once the item exists; saved as "StartProgressWhenActionReady".
     */
    private boolean progressSpinning;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog should be shown; onPrepareDialog fills nothing while it is
     * false, and the dialog's OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    private boolean shareActionEnabled = true;
    /**
     * Whether the playlist comes from Audio610124_PlaylistManager through load, expand and save,
     * rather than being built directly from resource arrays in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both playlist and service exist; refreshList and
     * onServiceConnected consume it.
     */
    private boolean pendingAutoPlay;
    private Toast toast = null;
    /**
     * Last text given to setTrackTitle, kept even if the title view is missing; several branches
     * compare it with the no_track string, and onCreate restores it.
     */
    private String statusText;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it is read only
     * on a fresh start and consumed by whichever of refreshList or onServiceConnected first has
     * both playlist and service.
     */
    private int autoPlayTrack = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Gate which entries onCreateItemContextMenu adds and which actions onContextItemSelected
     * performs; all start enabled.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;

    /**
     * Sound request in flight: the permission code (1 to 3) and the row index, both -1 when none.
     * They survive the confirm dialog, the runtime permission prompt and the system settings
     * screen, and each outcome path resets them.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;

    protected static final int WRITE_PERMISSION_1 = 1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // UI
    private ImageButton playButton;
    /**
     * View references looked up lazily by the setters and null-checked; onStop drops titleView and
     * seekBar so the next start finds them again.
     */
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Flipped on each blinker tick; stopBlinking leaves the time visible.
     */
    private boolean blinkVisible = false;

    // Playlist
    private Playlist playlist;
    /**
     * Local-broadcast receivers, non-null only between onStart and onStop.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cache reconciliation task; onStop cancels it.
     */
    private CacheSyncTask cacheTask;

    // Service binding
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef; the steps below still null-check
            // audioService before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The seek bar, times and buttons are brought in line with the service first; a paused
            // track of this playlist also resumes the blinking time.
            updateSeekBar();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() ==
                                                                   AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Reconciles the two lists: an empty service receives the activity's list, while a
            // service already holding the same playlist keeps its own instance, which the activity
            // and adapter then adopt so current index and state are shared. A service playing a
            // different playlist is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setKeepPosition(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setKeepPosition(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A specific track from the launching intent takes precedence over the generic
                // auto-play of track 0; both requests are consumed here so each fires once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // The indicators are refreshed last, after any playlist swap above.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag drops; playTrack binds again on its next call because
            // serviceBound is false.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The shared cache file is selected first and this screen's own cache file is then
            // merged in; the two calls run in this order.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio610124_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The listener is dropped with the connection, so a later reconnect starts without
            // one.
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Receives the playback service's local broadcasts and mirrors them in the controls. Every
     * broadcast is ignored while the service is unbound or holds another playlist, so another
     * screen's playback never moves this screen's seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or is not a PlaybackState name, so
                // the sender must use the enum names.
                AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(state);
                switch (playState) {
                    // Preparing counts as playing for the buttons, so pause is visible before
                    // audio starts; the seek bar and time restart at zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing: {
                        // updateSeekBar rereads duration and position and restarts the one-second
                        // position poller.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused:
                        // Paused shows the play button and blinks the current time until playback
                        // resumes or stops.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // Stopped can arrive after the seek bar reference was dropped, so it is
                        // looked up again before resetting.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared only when it shows something other than the
                        // no-track text; e.g. "Track 3" becomes empty, while the no-track text
                        // stays.
                        if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows redraw so their per-track state follows the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Pushed positions update the bar and the time label the same way the
                    // one-second poller does; a missing extra reads as 0.
                    int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackArtist;
                trackArtist = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. Non-empty text arriving while the
                // service is stopped and the title already shows something else is blanked,
                // matching the Stopped case clearing the title.
                if (trackArtist == null || trackArtist.length() == 0) {
                    trackArtist = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() ==
                                                   AudioService.PlaybackState.Stopped &&
                           statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    trackArtist = "";
                }
                setTrackTitle(trackArtist);
                return;
            }
            if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
                // This screen does nothing on track changes; the title and bar follow the state
                // and text broadcasts instead.
                return;
            }
            if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title unchanged.
                String errorMessage =
                        intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    /**
     * Exactly one of play and pause is visible. A playing flag counts only when the service plays
     * this playlist, so with another playlist playing this screen shows the play button. Views
     * missing from the layout are skipped.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null value that differs from lastBadHtml, false for null or an equal value;
     * the field itself is left unchanged.
     */
    private boolean isLastBadChanged(String html) {
        if (html == null || html.equals(lastBadHtml)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * False when the cache service is unbound or the path is null or empty; otherwise the cache
     * service maps the path to a file, and that file's existence on disk decides.
     */
    private boolean isCachedFilePresent(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCacheFilePath(path)).exists();
    }

    /**
     * Background pass that reconciles each track's cache record with the files on disk and with
     * what the service is playing. It reads the activity's playlist and services from the worker
     * thread through the activity field, returns a Boolean that is true when any record changed,
     * and onPostExecute then redraws the list. Cancellation is checked between tracks.
     */
    static final class CacheSyncTask
            extends AsyncTask<Object, Object, Object> {

        Audio610124 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Computed once per pass: whether external storage is usable and whether downloads
                // may run now.
                boolean external = StorageUtils.isStorageAvailable();
                boolean streamOn = StorageUtils.canDownload();
                if (activity.audioService != null) {
                    // When the service holds this playlist its current item is the one treated as
                    // playing; otherwise a placeholder from AudioItem.empty() is used for the
                    // matches test.
                    boolean audioPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playing;
                    if (audioPlaying) {
                        playing = activity.audioService.getCurrentItem();
                    } else {
                        playing = AudioItem.empty();
                    }
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            boolean isFilePlaying = item.matches(playing);
                            if (activity.cacheService.isInCache(
                                    filename)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(filename);
                                // A non-retained DOWNLOADED record becomes retained when its file
                                // is present on available storage, or falls back to NONE when it
                                // is not. A retained record whose file is gone, or whose storage
                                // is unavailable, loses the retained flag.
                                if (!cacheItem.retained) {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileAvailable =
                                                (external && activity.isCachedFilePresent(
                                                        cacheItem.filePath));
                                        if (fileAvailable) {
                                            activity.cacheService.setRetained(filename,
                                                                                             true);
                                        } else {
                                            activity.cacheService.setStatus(filename,
                                                                                           CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                } else if (!(external && activity.isCachedFilePresent(
                                        cacheItem.filePath))) {
                                    activity.cacheService.setRetained(
                                            filename, false);
                                    result = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED record starts downloading only when downloads are
                                // allowed and the item is cacheable and not a live stream. A
                                // record still marked PLAYING or STREAMING for a track that is not
                                // the current one is set to STOPPED; e.g. after the service moves
                                // from track 2 to track 3, track 2's record is stopped here.
                                if (streamOn && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!audioPlaying || !isFilePlaying)) {
                                    activity.cacheService.setStatus(filename,
                                                                                   CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // This runs even for tracks without a cache record: the current
                            // track's record follows the service as STREAMING, PLAYING or PAUSED,
                            // and other service states leave it as is.
                            if (audioPlaying && isFilePlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(filename,
                                                                                       CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(filename,
                                                                                       CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(filename,
                                                                                   CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound playback service only the retained-flag and file checks run;
                    // continue skips records needing no change, so result becomes true only when
                    // something was updated.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            if (activity.cacheService.isInCache(
                                    filename)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(filename);
                                if (!cacheItem.retained) {
                                    if (!(cacheItem.state == CacheItem.CacheState.DOWNLOADED)) {
                                        continue;
                                    }
                                    boolean fileAvailable =
                                            (external &&
                                             activity.isCachedFilePresent(
                                                     cacheItem.filePath));
                                    if (fileAvailable) {
                                        activity.cacheService.setRetained(filename,
                                                                                         true);
                                    } else {
                                        activity.cacheService.setStatus(filename,
                                                                                       CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    if (external &&
                                        activity.isCachedFilePresent(
                                                cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.cacheService.setRetained(
                                            filename, false);
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return result;
        }

        @Override
        protected void onCancelled() {}

        @Override
        protected void onPostExecute(Object success) {
            // The Boolean from doInBackground is unboxed; the list redraws only for an uncancelled
            // pass that changed something and while the recycler view exists.
            Boolean changed = (Boolean) success;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Seekbar driver
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Polls the service once a second while it plays. A position of -1 leaves the time at
            // 0:00. The runnable reposts itself only while isPlaying is true, so pausing or
            // stopping ends the loop and updateSeekBar starts it again.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // Blinker
    private BlinkTimer blinker =
            new BlinkTimer(new Runnable() {
                @Override
                public void run() {
                    // Each tick flips the current-time label between visible and invisible, giving
                    // the paused blink; nothing happens before the label has been looked up.
                    if (currentTimeView == null) {
                        return;
                    }
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE
                                                               : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            });

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected boolean isParentReachable() {
        // Delegates to the shared checker with this activity and the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_ACTIVITY_TYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio610124_activity_title);
    }

    /**
     * Only expandable playlists are reconsidered on restart: after an ad refresh, the manager's
     * saved status decides whether to expand again (EXPANDED) or to reload the saved file if it is
     * at most 86400000 ms, i.e. 24 hours, old (SAVED). Other statuses keep the current list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio610124_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Starts an asynchronous expansion. A skeleton playlist with this screen's name, owner and
     * current shuffle and repeat modes is stored with the manager before the service starts, and
     * the intent carries the resource ids of the file, title, description and type arrays, the
     * output file name and a flag to save once expanded. The result returns as PLAYLIST_EXPANDED
     * or ERROR to PlaylistManagerReceiver, which stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio610124.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Audio610124_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio610124/playlist_44";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio610124_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID",
                               R.array.Audio610124_track_files);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID",
                               R.array.Audio610124_track_titles);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                               R.array.Audio610124_track_descriptions);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                               R.array.Audio610124_track_types);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio610124_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis; the
     * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
     * expand the playlist instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio610124.PlaylistManager.action.LOAD", null, this,
                                          Audio610124_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio610124_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All receivers registered in onStart go through this local broadcast manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio610124_activity_title);

        // The control bar is inflated from a stub; setInflatedId(NO_ID) leaves the inflated root
        // with the id from its own layout file instead of replacing it.
        ViewStub musicView = (ViewStub) findViewById(R.id.music_controls);
        if (musicView != null) {
            musicView.setLayoutResource(R.layout.music_controls);
            musicView.setInflatedId(View.NO_ID);
            if (musicView.inflate() == null) {
                musicView.setVisibility(View.GONE);
            }
        }

        // All six control buttons share this activity as listener, and onClick switches on the
        // view id.
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
        // can skip relayout of its parent.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;
        // Restores dialog state, title text and refresh flags after recreation; the keys match
        // those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so a rotation does not restart a
        // track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // When the manager is idle, an expandable playlist is loaded through it, accepting a saved
        // copy up to a day old, or a copy with zero maximum age when the track-info dialog is open
        // or a lookup was pending. A plain playlist is built at once from the four resource arrays
        // with the saved modes and shown.
        if (!Audio610124_PlaylistManager.isBusy(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio610124_track_types,
                            R.array.Audio610124_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis;
                if (!showingTrackInfo && !gettingTrackInfo) {
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                } else {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio610124/playlist_44";
                Playlist.Builder builder2 = builder.fromResources(this, R.array.Audio610124_track_files,
                                                            R.array.Audio610124_track_titles,
                                                            R.array.Audio610124_track_descriptions,
                                                            R.array.Audio610124_track_types);
                builder2.source = Playlist.Source.AUTOMATIC;
                builder2.shuffleMode = getShuffleMode();
                builder2.repeatMode = getRepeatMode();
                builder2.ownerClassName = getClass().getName();
                playlist = builder2.build();
                refreshList();
            }
        } else {
            // The manager is already busy: expandability is recomputed only on a fresh start,
            // since on recreation it was restored above, and the spinner resumes if an expansion
            // is running; the result then arrives through PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio610124_track_types,
                                R.array.Audio610124_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio610124_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get initial rotation
        WindowManager winManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Initial rotation saved into lastRotation.
        Display winDisplay = winManager.getDefaultDisplay();
        if (winDisplay != null) {
            lastRotation = winDisplay.getRotation();
        }
        // -1 makes applyThemeColors resolve the colours from the toolbar theme;
        // onToolbarSwatchReady may apply them again later.
        applyThemeColors(-1);
    }

    /**
     * Builds the two track-info dialogs. The progress dialog cancels the running lookup when
     * cancelled; the info dialog inflates trackInfoView, and both its OK button and cancelling
     * clear showingTrackInfo so it is not reshown after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // removeDialog discards the cached progress dialog so the next showDialog
                        // builds it afresh.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);
                dialog =
                        builder.setTitle(R.string.audio_context_menu_track_info)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int button) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills a dialog each time it is shown, including after recreation, from the trackInfo fields;
     * for the progress dialog it starts the lookup whose result later replaces it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled unless the dialog is meant to be visible and its view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText((trackInfoTitle == null || trackInfoTitle.length() <= 0) ?
                                     getString(R.string.track_has_no_title) : trackInfoTitle);
                }

                // Artist, album, year, stream details and description follow one pattern: heading,
                // underline and text are shown with the value when it is non-empty and all three
                // are hidden otherwise; any view missing from the layout is skipped.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistUnderline = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistUnderline != null) {
                        artistUnderline.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistUnderline != null) {
                        artistUnderline.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumUnderline = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumUnderline != null) {
                        albumUnderline.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumUnderline != null) {
                        albumUnderline.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearUnderline = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearUnderline != null) {
                        yearUnderline.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearUnderline != null) {
                        yearUnderline.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastUnderline = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastUnderline != null) {
                        shoutcastUnderline.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastUnderline != null) {
                        shoutcastUnderline.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionUnderline = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionUnderline != null) {
                        descriptionUnderline.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable so it runs after
                        // the dialog has laid out the description text.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                            return;
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                }
                // Reached only when the description is empty.
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionUnderline != null) {
                    descriptionUnderline.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                    return;
                }
                return;
            case DIALOG_TRACK_INFO_PROGRESS: {
                // pendingItem was set by the context-menu action that opened this dialog; a null
                // item, e.g. after cancellation, just removes the progress dialog.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams: a URI different from lastBadHtml is queried with
                    // StreamInfoTask; an equal URI shows the dialog at once with empty stream
                    // info.
                    if (item.type.isLiveStream()) {
                        if (isLastBadChanged(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.Listener() {
                                @Override
                                public void onStreamInfo(StreamInfo info) {
                                    showTrackInfo(item, info);
                                }
                            });
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        // For files the listener posts the result back: the progress dialog is
                        // removed, the title falls back to the item's own title when the tag is
                        // empty, stream details are cleared, the scroll offset resets and the info
                        // dialog opens.
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(final String title, final String album,
                                    final String artist, final String year) {
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                            trackInfoTitle = (title != null && title.length() > 0)
                                                    ? title : item.title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask infoTask = new AssetInfoTask(listener);
                            trackInfoTask = infoTask;
                            try {
                                String path = item.uri;
                                // Asset paths are relative to the playlist folder when one is set;
                                // e.g. folder "music" and URI "a.mp3" open "music/a.mp3", while a
                                // null or empty folder leaves "a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                infoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException ex) {
                                // If the asset cannot be opened, the lookup is abandoned and the
                                // dialog shows the item's own title and description through
                                // fillStreamInfo with null info.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    // Asset could not be opened: show the basic track details instead.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                            fillStreamInfo(item, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other items are queried by URI in the background.
                            RemoteInfoTask infoTask = new RemoteInfoTask(listener);
                            trackInfoTask = infoTask;
                            infoTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    // The removal is posted to run after this prepare call returns.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Sets the dialog fields for a stream or a failed lookup. With real info the title gains the
     * current song after a blank line, e.g. "Radio" and song "Tune" give "Radio", an empty line,
     * then "Tune", and the stream block lists status (online when status is non-zero), current and
     * unique listeners, peak, maximum and bitrate on separate lines. Null info or the
     * StreamInfo.empty() instance, compared by identity, keeps the plain title and an empty block.
     * Artist, album and year are always cleared.
     */
    private void fillStreamInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        if (info != null && info != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder().append(getString(info.status != 0 ?
                                    R.string.metadata_status_online :
                                    R.string.metadata_status_offline)).append(
                            lineSeparator).append(
                            getString(R.string.metadata_current_listeners,
                                    info.currentListeners, info.uniqueListeners)).append(
                            lineSeparator).append(
                            getString(R.string.metadata_peak_listeners,
                                    info.peakListeners)).append(
                            lineSeparator).append(
                            getString(R.string.metadata_max_listeners,
                                    info.maxListeners)).append(lineSeparator).append(
                            getString(R.string.metadata_bitrate, info.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called with a stream-info result: clears the lookup state at once, then on the handler's
     * thread swaps the progress dialog for the filled info dialog.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo result) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(Audio610124.DIALOG_TRACK_INFO_PROGRESS);
                    fillStreamInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isLastBadChanged(item.uri);
                }
            });
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause clears it.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every field onCreate restores, under the same keys. The dialog's scroll offset is
     * read from the live view only while the info dialog is showing; otherwise no offset is stored
     * and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
        // -1 means no swatch, so the controls bar keeps its background; the body text colour still
        // goes to applyThemeColors, where -1 again means resolve from the theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(bodyTextColor);
    }

    /**
     * Builds the action bar menu: share is pinned as an action with its icon when enabled and
     * removed otherwise, and the refresh item exists only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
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

        // Save the refresh item in case we need to spin it when expanding.
        if (needRefreshAction) {
            // Keeping the item lets expandPlaylist spin it; a spin requested earlier, while the
            // menu did not yet exist, starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass variant receives the inflater as well as the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the current modes: shuffle is off only for
        // SEQUENTIAL, and repeat maps ONE_TRACK to single, ALL_TRACKS to all and anything else to
        // off.
        Playlist.ShuffleMode shuffleMode;

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    item = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK: {
                        item = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    }
                    case ALL_TRACKS: {
                        item = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    }
                    default: {
                        item = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                    }
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Repeat entries act only when a playlist exists and then report the item as handled.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            // Shuffle entries do not set handled, so the item also goes to the superclass.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.goto_current_track: {
                // This entry always answers with the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before the expansion replaces the list, so
                // refreshList can scroll back to it.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio610124");
                handled = true;
                break;
            }
            case R.id.share: {
                // Share text preference: the service's now-playing text plus the current item's
                // URL when a track is loaded; else the playlist's current item; else the app name
                // inside the listening_to message. E.g. now-playing "Song" with URL U gives
                // listening_to("Song"), a space, then U.
                String shareText = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + item1.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem selected = playlist.getCurrentItem();
                    shareText = buildShareText(selected);
                }
                if (shareText.length() == 0) {
                    String name = AppUtils.getAppName(this, fallbackIconRes);
                    shareText = getString(R.string.listening_to, name);
                }
                shareList(shareText);
                handled = true;
                break;
            }
            case R.id.stop: {
                // Stop is sent to the service as an intent action rather than a direct call.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                                               audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds share text for one item. With a title, album, artist and category are appended in
     * that order inside parentheses, skipping empty ones (hasCategory is set from artist, hasRole
     * from category), then a space and the URI if the item has a URL; e.g. title "Song", album
     * "A", artist "B" and no category give "Song (A, B)". Without a title the URI, or an empty
     * string, is used. The result is always wrapped in the listening_to message.
     */
    private String buildShareText(AudioItem selected) {
        String text = "";
        if (selected != null) {
            String title = selected.title;
            if (title != null && title.length() > 0) {
                boolean hasAlbum;
                boolean hasCategory;
                String album = selected.album;
                String artist = selected.artist;
                String category = selected.category;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                } else {
                    hasAlbum = false;
                }
                if (artist != null && artist.length() > 0) {
                    hasCategory = true;
                } else {
                    hasCategory = false;
                }
                boolean hasRole;
                if (category != null && category.length() > 0) {
                    hasRole = true;
                } else {
                    hasRole = false;
                }
                if (hasAlbum || hasCategory || hasRole) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasCategory) {
                            title += ", " + artist;
                        }
                        if (hasRole) {
                            title += ", " + category;
                        }
                    } else if (hasCategory) {
                        title += artist;
                        if (hasRole) {
                            title += ", " + category;
                        }
                    } else if (hasRole) {
                        title += category;
                    }
                    title += ")";
                }
                if (selected.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += selected.uri;
                }
            } else {
                String filename = selected.uri;
                if (filename != null && filename.length() > 0) {
                    title = selected.uri;
                } else {
                    title = "";
                }
            }
            text = title;
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Sends plain text with ACTION_SEND directly, without a chooser.
     */
    private void shareList(String shareText) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(shareIntent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Holds the shuffle and repeat modes. It is a different file from getPreferences, which holds
     * the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev805483.app912635.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping its place. If the
     * service holds a list that is not identical to the activity's list but is the same playlist,
     * the new list's current index comes from the service: its own index when the item there is
     * still the current item, otherwise the current item's position in the new list, found by
     * equality and then by URI. A different playlist in the service stops the method without
     * handover.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // E.g. a service index of 3 whose item no longer matches the current item
                    // triggers a search; if the item sits at 5 in the new list, 5 becomes its
                    // current index, while -1 or an invalid index leaves the new list's index
                    // unchanged.
                    int idx = servicePlaylist.getCurrentIndex();
                    if (idx == -1 || !AudioItem.equal(servicePlaylist.getItem(idx),
                                                      audioService.getCurrentItem())) {
                        AudioItem active = audioService.getCurrentItem();
                        if (active != null) {
                            idx = newPlaylist.indexOf(active);
                            if (idx == -1) {
                                idx = newPlaylist.indexOf(active.uri);
                            }
                        } else {
                            idx = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(idx)) {
                        newPlaylist.setCurrentIndex(idx);
                    }
                }
                // The new list inherits the service's playback state before it replaces the
                // service's list.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Saved preference first, then the activity's playlist, then the service. loadSavedRepeatMode
     * returns OFF by default whenever preferences exist, so the later fallbacks apply only if
     * getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode playlistMode = Playlist.RepeatMode.OFF;
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode != null) {
            playlistMode = repeatMode;
        } else if (playlist != null) {
            playlistMode = playlist.repeatMode;
        } else if (audioService != null) {
            playlistMode = audioService.getRepeatMode();
        }
        return playlistMode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode != null) {
            playlistMode = shuffleMode;
        } else if (playlist != null) {
            playlistMode = playlist.shuffleMode;
        } else if (audioService != null) {
            playlistMode = audioService.getShuffleMode();
        }
        return playlistMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws if a stored name no longer matches a RepeatMode constant.
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the first row saved by saveListPosition in this activity's own preferences, or to
     * row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1, meaning no row is fully visible as with an empty list, is stored as 0. The
            // player state and current index are stored alongside, and commit writes synchronously
            // before the method returns.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Get current player type
        playerType = PodcastPreferences.getPlayerType(this);

        // One bind per start: bindPending stays set until onStop, so repeated onStart calls before
        // the connection do not bind twice. With BIND_AUTO_CREATE the bind also creates the
        // service if it is not running.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this,
                                       AudioService.class);
            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Each receiver is registered at most once and unregistered in onStop, pairing the two
            // lifecycle calls.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null)  {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev805483.app912635.Audio610124.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.Audio610124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.Audio610124.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.Audio610124.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev805483.app912635.Audio610124.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Controls are refreshed from the service, if already bound, before the first broadcast
        // arrives.
        updateSeekBar();
    }

    /**
     * Redraws the control bar from the service. With this playlist playing it enables seeking,
     * sets the maximum to the duration, shows position and total time (0:00 where the service
     * reports -1) and starts the one-second poller while playing; otherwise everything resets to
     * 0:00 with the no-track title. The view is looked up anew each call because onStop clears the
     * reference.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when no title view is cached yet or
                    // the title is unset or the no-track text, so an error message already shown
                    // stays.
                    if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String time = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(time);

                    position = audioService.getDuration();
                    time = "0:00";
                    if (position != -1) {
                        time = TimeFormatter.format(position);
                    }
                    setTotalTime(time);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only if this playlist still plays at that moment;
                // the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stops only once the time view is known and forces it visible, so a blink cannot leave the
     * time hidden.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Stores the current list with the manager and asks it to write the file; the PLAYLIST_SAVED
     * reply needs no handling.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio610124.PlaylistManager.action.SAVE", null, this,
                                          Audio610124_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio610124_playlist.json");
        Audio610124_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saving on stop keeps the next load in onCreate or onRestart close to the current list;
        // it is skipped while the manager is saving or expanding.
        if (playlistExpandable && !Audio610124_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindPending is cleared with the binding so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached view references are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;

        // The spinner is collapsed; if an expansion is still running, onCreate restarts it on
        // recreation through isExpanding.
        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // Cancels any running detail lookup and stops the blink timer before the activity goes
        // away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause so a later refreshList restores it.
        saveListPosition();
        retaining = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar clicks by view id; a null view or an unknown id does nothing.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        Intent intent;
        switch (view.getId()) {
            case R.id.play: {
                if (audioService == null) {
                    return;
                }
                // Play hands the activity's list to the service and plays its current index,
                // sending 0 only when there is no playlist; the service is driven by intent
                // actions, not direct calls.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                intent = new Intent(audioService.getPlayAction(), null, this,
                                           audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio610124");
                return;
            }
            case R.id.pause: {
                if (audioService == null) {
                    return;
                }
                intent = new Intent(audioService.getPauseAction(), null, this,
                                           audioService.getClass());
                startService(intent);
                return;
            }
            case R.id.next: {
                // With this playlist playing, next and previous go to the service; otherwise only
                // the activity's list cursor moves and the rows redraw, with no playback.
                // isPlayingThisPlaylist is false when the service is unbound, so audioService is
                // non-null inside the first branch.
                if (isPlayingThisPlaylist()) {
                    intent =
                            new Intent(audioService.getNextAction(), null, this,
                                               audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
                return;
            }
            case R.id.prev: {
                if (isPlayingThisPlaylist()) {
                    intent =
                            new Intent(audioService.getPreviousAction(), null, this,
                                               audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
                return;
            }
            case R.id.indicator_shuffle: {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, showing a toast for the new
                // state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                   getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                   getString(R.string.audio_shuffle_is_off));
                }
                return;
            }
            case R.id.indicator_repeat: {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; e.g. two taps from OFF
                // reach ALL_TRACKS.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                      getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                      getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
                return;
            }
            case R.id.stop: {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this,
                                               audioService.getClass());
                    startService(intent);
                }
                return;
            }
            default:
                return;
        }
    }

    /**
     * Applies a shuffle mode to both lists, redraws the indicator, persists the mode under
     * PLAYLIST_MODE and shows text when given. Switching on shuffles the activity's list; the
     * service's list is shuffled too unless hasSameOrder reports it already in the activity list's
     * order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameList = (playlist != null && servicePlaylist.hasSameOrder(playlist));
                if (!sameList) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * SHUFFLE tints the current icon with activeColor; SEQUENTIAL resets the icon and tints it
     * with inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int active = 0;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    active = inactiveColor;
                    break;
                case SHUFFLE:
                    active = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(active, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service and the activity's list, redraws the indicator,
     * persists REPEAT_MODE and shows text when given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS share the plain icon and differ by
     * the tint applied after the switch, which for ALL_TRACKS is activeColor because it replaces
     * the primary-colour filter set inside that case.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView cv = (ImageView) findViewById(R.id.indicator_repeat);
        if (cv != null) {
            int active = 0;
            switch (mode) {
                case OFF:
                    cv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    active = inactiveColor;
                    break;
                case ONE_TRACK:
                    cv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    active = activeColor;
                    break;
                case ALL_TRACKS:
                    cv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    cv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    active = activeColor;
                    break;
                default:
                    cv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    cv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            cv.setColorFilter(active, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Guard used throughout: true only when both the service and the activity's list exist and the
     * service holds the same playlist, judged by isSamePlaylist rather than identity.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService == null) {
            return false;
        }
        if (playlist == null) {
            return false;
        }
        return playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Binds the playlist to the list view, creating the adapter on first use with this activity as
     * row-click and context-menu listener, then restores the scroll position. If the service is
     * bound it also consumes a pending auto-play; if not, the requests stay for
     * onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio610124));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||: play when the service is stopped, or when it is paused
                // on another playlist. A pause on this same playlist is left alone, and
                // autoPlayTrack is consumed in every case.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!pendingAutoPlay) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Makes index current and starts it in the service. A null from adapter.getItem, or a missing
     * adapter, blocks playback. The play intent also serves to bind when the service is not bound;
     * otherwise the controls refresh at once. titleView is cleared so updateSeekBar looks the
     * title up again.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selected = null;
        if (adapter != null) {
            selected = adapter.getItem(index);
        }
        if (selected != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setKeepPosition(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                           audioService.getClass());
            intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText records the text even when the title view is absent, so later comparisons and the
     * saved state see it.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    @Override
    public final void onTrackClicked(int track) {
        // Negative row indices are ignored.
        if (track >= 0) {
            playTrack(track);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Audio", "Play", "Audio610124");
        }
    }

    /**
     * Each entry's item id is the row index and its group id selects the action in
     * onContextItemSelected: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4
     * share. An invalid index adds nothing, and an item that cannot be read gets the generic title
     * and no info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        AudioItem item;
        if (playlist != null && playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0,
                                R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony as well as ringtoneAllowed.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id carries the row index and the group id the action; an id of -1 and unknown
     * groups go to the superclass. Groups 11 to 19 apply playback and cache actions to the row by
     * the same index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuInfoIndex = item.getItemId();
        if (menuInfoIndex == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem = null;
        Intent toVideoService = null;
        switch (item.getGroupId()) {
            case 1:
                // Sound actions need WRITE_SETTINGS first: with it the storage-permission step
                // follows at once, otherwise the user is sent to the system setting and
                // onActivityResult resumes the flow.
                if (ringtoneAllowed) {
                    boolean hasPermission = canWriteSettings();
                    if (hasPermission) {
                        requestSetSound(WRITE_PERMISSION_1, menuInfoIndex);
                    } else {
                        requestWriteSettingsAndSet(WRITE_PERMISSION_1, menuInfoIndex);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    boolean hasPermission = canWriteSettings();
                    if (hasPermission) {
                        requestSetSound(WRITE_PERMISSION_2, menuInfoIndex);
                    } else {
                        requestWriteSettingsAndSet(WRITE_PERMISSION_2, menuInfoIndex);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    boolean hasPermission = canWriteSettings();
                    if (hasPermission) {
                        requestSetSound(WRITE_PERMISSION_3, menuInfoIndex);
                    } else {
                        requestWriteSettingsAndSet(WRITE_PERMISSION_3, menuInfoIndex);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    // Share builds the same text as the menu share, but for the long-pressed row.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(menuInfoIndex);
                        if (selectedItem != null) {
                            String shareText = buildShareText(selectedItem);
                            if (shareText.length() == 0) {
                                String name = AppUtils.getAppName(this, fallbackIconRes);
                                shareText = getString(R.string.listening_to, name);
                            }
                            toVideoService = new Intent(Intent.ACTION_SEND);
                            toVideoService.setType("text/plain");
                            toVideoService.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (toVideoService != null) {
                        startActivity(toVideoService);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(menuInfoIndex);
                    if (audioItem != null) {
                        // The item is stored before showDialog so onPrepareDialog can start its
                        // lookup.
                        pendingItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both play the row.
                playTrack(menuInfoIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio610124");
                break;
            case 16:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Pause (16) and stop (17) act only when the row is the current track of
                        // the playlist the service is playing.
                        if (samePlaylist && playlist.isCurrent(menuInfoIndex)) {
                            audioService.startPosition = 0;
                            audioService.setKeepPosition(false);
                            toVideoService = new Intent(audioService.getPauseAction(), null, this,
                                                       audioService.getClass());
                        }
                    }
                    if (toVideoService != null) {
                        startService(toVideoService);
                    }
                }
                break;
            case 17:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrent(menuInfoIndex)) {
                            audioService.startPosition = 0;
                            audioService.setKeepPosition(false);
                            toVideoService = new Intent(audioService.getStopAction(), null, this,
                                                       audioService.getClass());
                        }
                    }
                    if (toVideoService != null) {
                        startService(toVideoService);
                    }
                }
                break;
            case 18:
                boolean updateList = false;
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Reset (18): the current track is also sought to 0 in the service; any other
                    // row only has its stored cache position cleared, which needs the cache
                    // service.
                    if (samePlaylist && playlist.isCurrent(menuInfoIndex)) {
                        audioService.startPosition = 0;
                        audioService.setKeepPosition(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            String filename = playlist.getUri(menuInfoIndex);
                            cacheService.setPlaybackPosition(filename, 0);
                        }
                        updateList = true;
                    } else {
                        if (cacheService != null) {
                            String filename = playlist.getUri(menuInfoIndex);
                            cacheService.setPlaybackPosition(filename, 0);
                            updateList = true;
                        }
                    }

                    if (updateList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(menuInfoIndex);
                    // Download-and-play (11) applies to cacheable, non-live items. The play intent
                    // names the row, playlist id, manager prefix and title and carries a
                    // PendingIntent that reloads the playlist file; it is wrapped as the autoplay
                    // PendingIntent handed to the download. Fresh request codes from IdGenerator
                    // keep the PendingIntents from replacing each other.
                    if (selectedItem != null && selectedItem.isCacheable() &&
                        !selectedItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String name = selectedItem.title;
                        Intent playIntent = new Intent(
                                "com.mivorio.dev805483.app912635.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", menuInfoIndex);
                        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio610124_PlaylistManager.getActionPrefix());
                        if (name != null && !name.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", name);
                        }
                        Intent loadIntent = Audio610124_PlaylistManager.newLoadIntent(this, "Audio610124_playlist.json");
                        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent pending =
                                PendingIntent.getService(this, requestCode, playIntent, 0);
                        // With the cache service bound the download is requested directly;
                        // otherwise a DOWNLOAD intent carries the URI, the autoplay flag and the
                        // pending play intent.
                        if (pending != null) {
                            if (cacheService != null) {
                                cacheService.downloadWithOptions(selectedItem.uri, false, true, pending);
                            } else {
                                toVideoService = new Intent(
                                        "com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                toVideoService.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", selectedItem.uri);
                                toVideoService.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                                toVideoService.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", pending);
                                startService(toVideoService);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Audio", "Play", "Audio610124");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(menuInfoIndex);
                    if (selectedItem != null && selectedItem.isCacheable() &&
                        !selectedItem.type.isLiveStream()) {
                        // Plain download (12) follows the same two routes without autoplay.
                        if (cacheService != null) {
                            cacheService.download(selectedItem.uri, false);
                        } else {
                            toVideoService = new Intent(
                                    "com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            toVideoService.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", selectedItem.uri);
                            toVideoService.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                            startService(toVideoService);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(menuInfoIndex);
                    if (selectedItem != null) {
                        // Cancel (13) needs the bound cache service.
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(menuInfoIndex);
                    if (selectedItem != null) {
                        // Delete (19) uses the bound cache service or a DELETE intent.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(selectedItem.uri);
                        } else {
                            toVideoService = new Intent(
                                    "com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            toVideoService.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", selectedItem.uri);
                            startService(toVideoService);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Second step of the sound flow. Records the request, then without WRITE_EXTERNAL_STORAGE
     * either shows a rationale whose OK asks for the permission with the stored code, or asks
     * directly; the answer arrives in onRequestPermissionsResult. With the permission held, the
     * code maps to a RingtoneManager type, setAsSound runs at once and the pending state is
     * cleared.
     */
    private void requestSetSound(int requestCode, int index) {
        pendingPermissionType = requestCode;
        pendingPermissionItem = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                   Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK requests the permission; cancel or any other button abandons
                                // the request and clears the pending state.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio610124.this,
                                                new String[]{Manifest.permission
                                                                     .WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                            }
                        };
                showConfirmDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            return;
        }

        switch (requestCode) {
            case WRITE_PERMISSION_1:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case WRITE_PERMISSION_2:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case WRITE_PERMISSION_3:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * First step of the sound flow when the app cannot modify system settings: after confirmation
     * the system write-settings screen for this package opens with request code 50, and
     * onActivityResult continues with the still-stored pending request. Declining clears it.
     */
    private void requestWriteSettingsAndSet(int requestCode, int index) {
        pendingPermissionType = requestCode;
        pendingPermissionItem = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                            }
                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                            }
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                };
        showConfirmDialog(message, listener, cancelListener);
    }

    private boolean canWriteSettings() {
        // Before API 23 WRITE_SETTINGS is granted at install time, so no runtime check applies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by its which argument.
        AlertDialog dialog =
                new AlertDialog.Builder(this).setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener)
                        .create();
        dialog.show();
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no
        // calls, e.g. on a Wi-Fi-only tablet.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Codes 1 to 3 finish the storage request from requestSetSound: a grant sets the stored row as
     * the matching sound, while a denial or an empty result from an interrupted request does
     * nothing. The pending state is cleared for every code, including those passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        int soundType;
        switch (requestCode) {
            case WRITE_PERMISSION_1: {
                if (grantResults.length > 0 && grantResults[0] ==
                                               PackageManager.PERMISSION_GRANTED) {
                    soundType = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(pendingPermissionItem, soundType);
                }
                break;
            }
            case WRITE_PERMISSION_2: {
                if (grantResults.length > 0 && grantResults[0] ==
                                               PackageManager.PERMISSION_GRANTED) {
                    soundType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(pendingPermissionItem, soundType);
                }
                break;
            }
            case WRITE_PERMISSION_3: {
                if (grantResults.length > 0 && grantResults[0] ==
                                               PackageManager.PERMISSION_GRANTED) {
                    soundType = RingtoneManager.TYPE_ALARM;
                    setAsSound(pendingPermissionItem, soundType);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen: if the permission is now held, the
        // stored request continues with the storage check; otherwise it is dropped.
        if (requestCode == 50) {
            boolean permission = canWriteSettings();
            if (permission) {
                if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
                    requestSetSound(pendingPermissionType, pendingPermissionItem);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Final checks before handing off to SetRingtoneService: external storage must be mounted, the
     * index valid, the item not a live stream, and a ringtone needs telephony. Each failure shows
     * a toast, naming the sound type where relevant. The service gets the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setAsSound(int item, int soundType) {
        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage,
                                              getSoundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem selectedItem = null;
            boolean inRange = playlist.isValidIndex(item);
            if (inRange) {
                selectedItem = playlist.getItem(item);
            }
            if (selectedItem != null) {
                if (selectedItem.type.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream,
                                                      getSoundTypeName(soundType));
                    Toast.makeText(this, message,
                                          Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                          Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                      Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Only the three RingtoneManager types used here have names; any other value throws, and every
     * caller in this class passes one of the three.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    private static boolean isExternalStorageMounted() {
        // Only the MEDIA_MOUNTED state counts; read-only or removed storage fails the check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise remembers the request
     * in progressSpinning for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressSpinning = false;
        } else {
            progressSpinning = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing progressSpinning also cancels a request that was waiting for the menu.
        progressSpinning = false;
    }

    /**
     * Reuses one Toast with new text instead of creating one per call; empty or null text shows
     * nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private static String getAnalyticsEvent() {
        // "Audio" becomes "audio_event".
        return ANALYTICS_ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * Applies results from Audio610124_PlaylistManager. LOADED and EXPANDED replace the activity's
     * list while keeping the current shuffle and repeat modes, hand it to the service and redraw;
     * NOT_LOADED falls back to an expansion; an ERROR with status ERROR_EXPANDING stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist loadedList;
            if ("com.mivorio.dev805483.app912635.Audio610124.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced: true when the bound service has no list or
                // holds the old activity playlist, in which case the new list is given to it
                // below.
                boolean samePlaylist = (audioService != null &&
                                        (audioService.getPlaylist() == null ||
                                         audioService.getPlaylist().isSamePlaylist(playlist)));
                // Modes are read before the swap, so the saved preferences override the loaded
                // file's own modes.
                Playlist.RepeatMode oldRepeat = getRepeatMode();
                Playlist.ShuffleMode oldShuffle = getShuffleMode();
                loadedList = Audio610124_PlaylistManager.getLoadedPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;
                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is written back at once through the manager.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // Controls are refreshed, and a paused track of this playlist resumes
                    // blinking.
                    if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getPlaybackState() ==
                        AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.Audio610124.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev805483.app912635.Audio610124.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = (audioService != null &&
                                        (audioService.getPlaylist() == null ||
                                         audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode oldRepeat = getRepeatMode();
                Playlist.ShuffleMode oldShuffle = getShuffleMode();
                loadedList = Audio610124_PlaylistManager.getLoadedPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;
                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops whether or not a list came back.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev805483.app912635.Audio610124.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.Audio610124.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                if (status == null) {
                    return;
                }
                PlaylistStatus pStatus;
                // valueOf throws for a status string that is not a PlaylistStatus name; a missing
                // status has already returned above.
                pStatus = PlaylistStatus.valueOf(status);
                switch (pStatus) {
                    case ERROR_EXPANDING: {
                        stopRefreshSpinner();
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
