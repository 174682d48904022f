/*
 * Shows one screen's audio playlist, drives playback through a bound AudioService, and offers
 * per-track actions from a context menu. The playlist is either built from resource arrays or
 * handled by Audio609981_PlaylistManager, which loads, expands and saves it through a static slot
 * and replies by local broadcast to PlaylistManagerReceiver. Each arrival is merged into the
 * service's playlist and pushed to the adapter. AudioServiceReceiver and a one-second
 * progressUpdater keep the seek bar, times and title in step while the service plays this list.
 * Binding and receivers follow onStart and onStop, and track info runs through progress dialog 3,
 * a background task, then details dialog 2.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * The activity is itself the listener for its buttons, for row taps and row context menus from
 * PlaylistAdapter, and for ad events, so all of these call straight back into it.
 */
public class Audio609981 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, AdEvents.AdLoadListener, AdEvents.AdStateListener
{
    /**
     * Passed to AppUtils.getAppName when share text falls back to the app name. Nothing in this
     * class assigns it.
     */
    int appId = -1;
    private static boolean firstRun = true;
    /**
     * One checker is shared by all instances, and isParentReachable asks it about the "material"
     * key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Mirrors what setTrackTitle last showed. It is compared with the no_track text to decide
     * whether the title is re-read or cleared, and it is saved across recreation under StatusText.
     */
    private String statusText;
    private Toast toast = null;
    /**
     * Tint for the controls until applyThemeColors runs at the end of onCreate.
     */
    private int primaryColor = -536870913;
    /**
     * Starts at the same value as primaryColor. applyThemeColors later sets it either to
     * primaryColor or to the theme's secondary text color, and it tints the inactive shuffle and
     * repeat indicators.
     */
    private int secondaryColor = -536870913;
    /**
     * Set in onServiceConnected and kept through disconnects and onStop; only onDestroy sets it to
     * null. A non-null value therefore does not mean the service is still bound.
     */
    private AudioService audioService;
    /**
     * True from a connection until a lost connection or onStop's unbind. playTrack checks it to
     * decide whether to bind again.
     */
    private boolean audioServiceBound = false;
    /**
     * Set whenever a bind is issued, and cleared only in onStop after an unbind, so onStart does
     * not issue a second bind while one is pending.
     */
    private boolean bindingRequested = false;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // This runs after bindService from onStart or playTrack. It refreshes the player first,
        // then syncs the playlists, then performs any pending auto play.
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes from binder.service.get(). The checks below allow that result to
            // be null.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.service.get();
            audioServiceBound = true;
            updatePlayerUi();
            // A service found paused on this playlist restarts the blink, so the paused time keeps
            // flashing after the screen returns.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (currentPlaylist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no tracks adopts this activity's playlist without starting
                // playback.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                } else if (currentPlaylist.isSameAs(serviceList)) {
                    // When both lists are the same playlist, the service's instance replaces this
                    // activity's, so both sides share one object and the adapter is pointed at it.
                    currentPlaylist = serviceList;
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(serviceList);
                    }
                }
                // A track requested through the AutoPlayTrack extra wins over needsAutoPlay. Both
                // flags are cleared so the request runs only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsAutoPlay = false;
                } else if (needsAutoPlay) {
                    playTrack(0);
                    needsAutoPlay = false;
                }
            }
            // The indicators are refreshed last, once the service is known, because the mode
            // lookups can fall back to the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public final void onServiceDisconnected(ComponentName name) {
            // This is called when the connection is lost, not on unbindService, and audioService
            // keeps its last reference.
            audioServiceBound = false;
        }
    };
    /**
     * Bound cache service. Several context menu actions call it directly when it is set and send
     * an intent to AudioCacheService otherwise.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.service.get();
            cacheServiceBound = true;
            // The target cache file is selected before the per-screen file is merged into it.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio609981_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            adLoader = null;
        }
    };
    /**
     * Feature switches for the context menu and share entries. All start true and nothing in this
     * class clears them, so each entry depends only on its other checks.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;
    private AdLoader adLoader;
    /**
     * Cached seek bar. updatePlayerUi looks it up again on each call and onStop sets it to null,
     * so progressUpdater stops reposting itself once the activity has stopped.
     */
    private SeekBar seekBar;
    /**
     * The visibility the next blink tick applies; each tick flips it.
     */
    private boolean blinkVisible = false;
    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        // Each tick toggles the current time label; stopBlinking makes it visible again.
        public final void run()
        {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Created while the activity is constructed on the main thread, so the runnables posted from
     * the dialog and task callbacks run on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * These views are looked up lazily by setTotalTime, setCurrentTime, setTrackTitle and
     * updatePlayPauseButtons and then kept. playTrack and onStop also set titleView to null to
     * force a fresh title read.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Both are created in onCreate. Many methods call recyclerView.getAdapter() without a check,
     * so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * onStop cancels it with interruption and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /** The playlist shown by this activity */
    private Playlist currentPlaylist;
    /**
     * Non-null only after onCreateOptionsMenu has run with needRefreshAction set, and used as the
     * busy indicator by showRefreshing and hideRefreshing.
     */
    private MenuItem refreshMenuItem;
    /**
     * Saved across recreation, so a refresh that was in progress shows its indicator again once
     * the new menu exists.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh entry stays in the options menu. It is true only when the track
     * arrays describe an expandable playlist.
     */
    private boolean needRefreshAction;
    private int lastRotation = -1;
    /** Request type waiting for a permission grant */
    private int pendingPermissionType = -1;
    /**
     * Row position for the same pending sound request. Both pending fields use -1 for nothing
     * pending.
     */
    private int pendingTrackPosition = -1;
    /**
     * Track index from the AutoPlayTrack launch extra, or -1. onServiceConnected or refreshAdapter
     * consumes it once, whichever first finds both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    // Auto play request flag
    private boolean needsAutoPlay;
    /**
     * True while details dialog 2 should be showing. It survives recreation through the bundle and
     * is cleared by the dialog's OK button or by a cancel.
     */
    boolean detailsRequested;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Details shown in dialog 2. They are package-private so the listener and runnable classes can
     * write them. detailsGenre is saved under the TrackInfoYear key and detailsComment under
     * TrackInfoShoutcast.
     */
    String detailsTitle;
    /**
     * Vertical scroll of the details view. It is saved across recreation and applied again by a
     * posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    String detailsAlbum;
    String detailsArtist;
    String detailsGenre;
    String detailsComment;
    String detailsDescription;
    /**
     * The item dialog 3 is looking up. It is set before showDialog(3), read by onPrepareDialog,
     * and cleared when the lookup finishes, fails or is cancelled.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running lookup task, kept so that the progress dialog's cancel and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Marked volatile so a write made on another thread is seen when the main thread compares it
     * in isDifferentFromLastHtml and saves it in onSaveInstanceState.
     */
    volatile String streamStatusMessage;
    private int toolbarColor;
    /**
     * Whether the track arrays describe an expandable playlist. It decides whether the manager
     * loads and saves a playlist file and whether onRestart refreshes the list.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;

    private static String getAnalyticsEvent()
    {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio609981_activity_title);
    }

    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Scrolls to the index that saveListPosition wrote to the activity's own preferences file.
     * refreshAdapter calls this each time the list gets a playlist.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to the top of the list when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Writes the first fully visible row, plus the playlist's player state and current index, to
     * the activity's private preferences. Called from onPause and before a refresh.
     */
    private void saveListPosition()
    {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully on screen,
            // for example with an empty list or a row taller than the view. That case is saved as
            // 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the position is on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view, which serves as the busy indicator.
     */
    private void showRefreshing()
    {
        boolean delayProgress = true;
        // If the menu does not exist yet, the request is remembered in startProgressWhenReady and
        // onCreateOptionsMenu applies it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            delayProgress = false;
        }
        startProgressWhenReady = delayProgress;
    }

    /**
     * Collapses the indicator and clears any remembered request, so a later onCreateOptionsMenu
     * does not restart it.
     */
    private void hideRefreshing()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks Audio609981_PlaylistManager to load the saved playlist file. The reply comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver handles.
     */
    private void loadPlaylistFile(long playlistMaxAge)
    {
        // The max age is in milliseconds. Callers pass one day, or 0 when restoring track info.
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio609981.PlaylistManager.action.LOAD", null, this, Audio609981_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio609981_playlist.json");
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", playlistMaxAge);
        startService(intent);
    }

    /**
     * Puts currentPlaylist into the list view and then serves a pending auto-play request if the
     * service is known. It is called from onCreate for finite lists and from each playlist
     * broadcast.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio609981);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(currentPlaylist);
            }
        }
        // Restores the scroll position written by saveListPosition.
        restoreListPosition();
        // Without a service the request stays pending, and onServiceConnected serves it once the
        // connection arrives.
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                // Auto play starts only if the service is stopped, or paused on a different
                // playlist. A service that is playing anything, or paused on this list, is left
                // alone. The request is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                needsAutoPlay = false;
                return;
            } else if (needsAutoPlay) {
                boolean samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                needsAutoPlay = false;
            }
        }
    }

    /**
     * The drawable and tint follow the mode. ONE_TRACK uses the single-track icon, any active
     * repeat uses the primary tint, and OFF uses the secondary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL uses the secondary tint and SHUFFLE the primary tint. Both show the same shuffle
     * drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            switch (shuffleMode) {
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                // Turning shuffle on only retints the button; the drawable stays as it was.
                case SHUFFLE:
                    btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Rebuilds the player strip from the service. While the service plays this playlist it shows
     * an enabled bar, the times, the title and the matching button; otherwise it shows a reset
     * strip. Called on connect, on start, when a playlist arrives, and when playback starts.
     */
    private void updatePlayerUi()
    {
        int progress;
        // The seek bar is looked up on every call because onStop sets seekBar to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int max = audioService.getDuration();
                    // Max and progress both come from the service, so the bar spans the whole
                    // track in the service's units.
                    seekBar.setMax(max);
                    // The title is re-read when titleView is null, which playTrack and onStop
                    // force, or when no title or only the no_track text is showing.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }
                    // Position and duration are -1 while unknown, and -1 is shown as 0:00.
                    progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        String currentText = TimeFormatter.format(progress);
                        setCurrentTime(currentText);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // The duration is read again for the total label, and -1 also shows as 0:00.
                    progress = audioService.getDuration();
                    String totalText;
                    if (progress != -1) {
                        totalText = TimeFormatter.format(progress);
                    } else {
                        totalText = "0:00";
                    }
                    setTotalTime(totalText);
                    if (audioService.isPlaying()) {
                        // Starts the progressUpdater loop, which runs once a second and reposts
                        // itself only while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Until the service is prepared, the bar sits at 0 while keeping its previous
                    // max.
                    seekBar.setProgress(0);
                }
                // The listener is reattached on every call. A user drag seeks only when the
                // service plays this playlist; otherwise only the time label moves.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onStartTrackingTouch(SeekBar arg0) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                // audioService is non-null on this branch, so the buttons follow its playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // With no service, or while the service plays another playlist, the bar is
                // disabled and the controls are reset.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Redraws the rows after the strip has been reset.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean show)
    {
        // The pause button shows only while this playlist is playing, so exactly one of the two
        // buttons is visible.
        boolean playing = show && isPlayingCurrentPlaylist();
        // The buttons are looked up once and cached, since onCreate may run before the controls
        // stub is inflated.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void stopBlinking()
    {
        // Forces the time label visible so a blink cannot leave it hidden.
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Asks the manager to write currentPlaylist to Audio609981_playlist.json. The reply is
     * PLAYLIST_SAVED, which PlaylistManagerReceiver accepts without further action.
     */
    private void savePlaylistToManager()
    {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio609981.PlaylistManager.action.SAVE", null, this, Audio609981_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio609981_playlist.json");
        // The manager reads the playlist from this static slot, so it must be set before the
        // service starts.
        Audio609981_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Reconciles cache entries with the files on disk and with the service's playback state. The
     * owner field has to be set before execute, since doInBackground reads the activity's fields
     * from a background thread. The result is true when any entry changed, which makes
     * onPostExecute redraw the list.
     */
    @SuppressWarnings("unchecked")
    final class CacheSyncTask extends AsyncTask
    {
        Audio609981 owner;

        protected final void onCancelled()
        {
        }

        protected final Object doInBackground(Object[] params)
        {
            boolean hasChange = false;
            if (owner.currentPlaylist != null && owner.audioCacheService != null) {
                // File existence is only checked when isCacheAvailable() is true. Otherwise
                // fileExists stays false, so every retained entry is unretained and every
                // DOWNLOADED entry is reset to NONE.
                boolean wifiMode = NetworkState.isCacheAvailable();
                // canDownload only decides whether QUEUED entries are started in this pass.
                boolean wifiPowered = NetworkState.canDownload();
                if (owner.audioService != null) {
                    // Playback states are written onto cache entries only when the service is
                    // playing this very playlist. Otherwise AudioItem.empty() stands in for the
                    // current item.
                    boolean synchQueued = owner.currentPlaylist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem = synchQueued ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    // The size is read once, before the loop starts.
                    int n = owner.currentPlaylist.size();
                    // Each iteration checks isCancelled, so onStop's cancel(true) ends the pass
                    // early.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem trackItem = owner.currentPlaylist.getItem(i);
                        if (trackItem != null) {
                            String remoteFile = trackItem.uri;
                            boolean trackIsCurrentlyPlaying = trackItem.isSameAs(currentItem);
                            if (owner.audioCacheService.isInCache(remoteFile)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(remoteFile);
                                // A retained entry whose file is gone loses its retained flag.
                                if (cacheItem.retained) {
                                    boolean fileExists = false;
                                    if (wifiMode) {
                                        if (owner.audioCacheService != null) {
                                            if (cacheItem.localPath != null && cacheItem.localPath.length() > 0) {
                                                String path = owner.audioCacheService.getFilePath(cacheItem.localPath);
                                                File file = new File(path);
                                                fileExists = file.exists();
                                            }
                                        }
                                    }
                                    if (!fileExists) {
                                        owner.audioCacheService.setRetained(remoteFile, false);
                                        hasChange = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (wifiMode) {
                                        if (owner.audioCacheService != null) {
                                            if (cacheItem.localPath != null && cacheItem.localPath.length() > 0) {
                                                String path = owner.audioCacheService.getFilePath(cacheItem.localPath);
                                                File file = new File(path);
                                                fileExists = file.exists();
                                            }
                                        }
                                    }
                                    if (fileExists) {
                                        owner.audioCacheService.setRetained(remoteFile, true);
                                    } else {
                                        owner.audioCacheService.setStatus(remoteFile, CacheItem.CacheState.NONE);
                                    }
                                    hasChange = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads start only when canDownload() allows it, and
                                // never for live streams or items that are not downloadable.
                                if (wifiPowered && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        owner.audioCacheService.download(trackItem.uri, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A row still marked PLAYING or STREAMING is set to STOPPED
                                    // unless it is the track the service is playing from this
                                    // list.
                                    if (!synchQueued || !trackIsCurrentlyPlaying) {
                                        owner.audioCacheService.setStatus(remoteFile, CacheItem.CacheState.STOPPED);
                                        hasChange = true;
                                    }
                                }
                            }
                            // The playing track is marked STREAMING or PLAYING according to the
                            // service's streaming flag, or PAUSED. A stopped service leaves the
                            // entry as set above.
                            if (synchQueued) {
                                if (trackIsCurrentlyPlaying) {
                                    if (owner.audioService.isPlaying()) {
                                        if (owner.audioService.isStreaming()) {
                                            owner.audioCacheService.setStatus(remoteFile, CacheItem.CacheState.STREAMING);
                                        } else {
                                            owner.audioCacheService.setStatus(remoteFile, CacheItem.CacheState.PLAYING);
                                        }
                                        hasChange = true;
                                    } else if (owner.audioService.isPaused()) {
                                        owner.audioCacheService.setStatus(remoteFile, CacheItem.CacheState.PAUSED);
                                        hasChange = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and no playback states are
                    // touched.
                    int n = owner.currentPlaylist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem trackItem = owner.currentPlaylist.getItem(i);
                        if (trackItem != null) {
                            String remoteFile = trackItem.uri;
                            if (owner.audioCacheService.isInCache(remoteFile)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(remoteFile);
                                if (cacheItem.retained) {
                                    boolean fileExists = false;
                                    if (wifiMode) {
                                        if (owner.audioCacheService != null) {
                                            if (cacheItem.localPath != null && cacheItem.localPath.length() > 0) {
                                                String path = owner.audioCacheService.getFilePath(cacheItem.localPath);
                                                File file = new File(path);
                                                fileExists = file.exists();
                                            }
                                        }
                                    }
                                    if (!fileExists) {
                                        owner.audioCacheService.setRetained(remoteFile, false);
                                        hasChange = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (wifiMode) {
                                        if (owner.audioCacheService != null) {
                                            if (cacheItem.localPath != null && cacheItem.localPath.length() > 0) {
                                                String path = owner.audioCacheService.getFilePath(cacheItem.localPath);
                                                File file = new File(path);
                                                fileExists = file.exists();
                                            }
                                        }
                                    }
                                    if (fileExists) {
                                        owner.audioCacheService.setRetained(remoteFile, true);
                                    } else {
                                        owner.audioCacheService.setStatus(remoteFile, CacheItem.CacheState.NONE);
                                    }
                                    hasChange = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.currentPlaylist != null) {
                if (owner.audioCacheService == null) {
                }
            }
            return hasChange;
        }

        protected final void onPostExecute(Object result)
        {
            // The result is the Boolean that doInBackground returned, boxed from hasChange.
            boolean hasChange = ((Boolean) result).booleanValue();
            // A cancelled pass never redraws, even if it already changed entries.
            if (!isCancelled() && hasChange) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Runs on the seek bar's message queue once a second. It reposts itself only while isPlaying()
     * holds, so pausing or stopping ends the loop, and updatePlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    String currentText;
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        currentText = TimeFormatter.format(progress);
                        setCurrentTime(currentText);
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The central test for whether this screen controls playback. It needs a known service, a
     * loaded playlist, and a service playlist that isSameAs this one. It does not look at the
     * bound flag.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio609981");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group ids 1 to 6 added here select the action in onContextItemSelected, and the item
        // id carries the position.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone choice is offered only on devices with a phone radio.
            if (ringtoneAllowed && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        // The item id carries the track position and the group id selects the action. An id of -1
        // is not a track row and goes to super.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Groups 11 to 19 are never added by onCreateItemContextMenu but follow the same
            // position-as-id scheme. Group 19 deletes the row's cached file.
            case 19:
                if (currentPlaylist == null) {
                    break;
                }
                AudioItem audioItem = currentPlaylist.getItem(position);
                if (audioItem == null) {
                    break;
                }
                // Without a bound cache service the delete is sent to AudioCacheService as an
                // intent; with one, the service is called directly.
                if (audioCacheService == null) {
                    intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                    startService(intent);
                    break;
                } else {
                    audioCacheService.deleteFile(audioItem.uri);
                }
                break;
            case 18: {
                if (audioService == null || currentPlaylist == null) {
                    break;
                }
                boolean changed = false;
                boolean playlistMatches = currentPlaylist.isSameAs(audioService.getPlaylist());
                boolean trackMatches = false;
                if (playlistMatches) {
                    trackMatches = currentPlaylist.isCurrentIndex(position);
                }
                // Rewinding the track the service is on also seeks playback to 0. Any other track
                // only has its saved cache position reset, and only when the cache service is
                // bound.
                if (playlistMatches && trackMatches) {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setPosition(currentPlaylist.getItemUri(position), 0);
                    }
                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setPosition(currentPlaylist.getItemUri(position), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Group 17 stops playback and group 16 pauses it.
            case 17:
                if (audioService != null) {
                    if (currentPlaylist == null) {
                        break;
                    }
                    boolean playlistMatches = currentPlaylist.isSameAs(audioService.getPlaylist());
                    boolean trackMatches = false;
                    if (playlistMatches) {
                        trackMatches = currentPlaylist.isCurrentIndex(position);
                    }
                    // Stop here, and pause in group 16, act only when the row is the current track
                    // of the playlist the service is playing. Other rows are ignored.
                    if (playlistMatches && trackMatches) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 16:
                if (audioService != null) {
                    if (currentPlaylist == null) {
                        break;
                    }
                    boolean playlistMatches = currentPlaylist.isSameAs(audioService.getPlaylist());
                    boolean trackMatches = false;
                    if (playlistMatches) {
                        trackMatches = currentPlaylist.isCurrentIndex(position);
                    }
                    if (playlistMatches && trackMatches) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Groups 15 and 14 both play the row, just as a row tap does.
            case 15:
            case 14:
                playTrack(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio609981");
                break;
            case 13:
                if (currentPlaylist == null) {
                    break;
                }
                // Cancelling a download needs a bound cache service; this case has no intent
                // fallback.
                if (audioCacheService == null) {
                    break;
                }
                audioItem = currentPlaylist.getItem(position);
                if (audioItem == null) {
                    break;
                }
                audioCacheService.cancelDownload(audioItem.uri);
                break;
            // Queues a plain download with auto play off. It goes through the service when it is
            // bound and through a DOWNLOAD intent when it is not.
            case 12:
                if (currentPlaylist == null) {
                    break;
                }
                audioItem = currentPlaylist.getItem(position);
                // Live streams and items that are not downloadable cannot be cached.
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                    break;
                }
                if (audioCacheService == null) {
                    intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                    startService(intent);
                    break;
                } else {
                    audioCacheService.download(audioItem.uri, false);
                }
                break;
            // Downloads the row and plays it when done. The cache service gets a PendingIntent
            // that starts AudioService's PLAY action for this position and playlist, with a
            // PendingIntent that reloads the playlist file.
            case 11:
                if (currentPlaylist == null) {
                    break;
                }
                audioItem = currentPlaylist.getItem(position);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                    break;
                }
                // Each PendingIntent gets its own request code from IdGenerator. With flags 0,
                // asking for a PendingIntent that matches an existing one by request code and
                // intent returns the existing one unchanged, because extras are not compared. A
                // shared code would therefore replay an earlier TRACK_INDEX.
                int requestCode = IdGenerator.next();
                Playlist playlist = currentPlaylist;
                String title = audioItem.title;
                Intent playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", position);
                // Player type 0 is also what onStart and the play button send.
                playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                if (playlist != null) {
                    playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_ID", playlist.id);
                }
                playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_MANAGER_PREFIX", Audio609981_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TITLE", title);
                }
                // The load intent lets the service reload this playlist file when it plays the
                // download later.
                Intent playlistIntent = Audio609981_PlaylistManager.createLoadIntent(this, "Audio609981_playlist.json");
                PendingIntent pendingPlaylistIntent = PendingIntent.getService(this, IdGenerator.next(),
                        playlistIntent, 0);
                playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistIntent);
                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                // When no PendingIntent is available, the download is not started at all.
                if (pendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                } else if (audioCacheService != null) {
                    audioCacheService.downloadWithOptions(audioItem.uri, false, true, pendingIntent);
                } else {
                    intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(intent);
                }
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio609981");
                break;
            case 6:
                if (currentPlaylist != null) {
                    AudioItem audioItem2 = currentPlaylist.getItem(position);
                    if (audioItem2 != null) {
                        gettingTrackInfoItem = audioItem2;
                        // This shows the progress dialog; onPrepareDialog for id 3 starts the
                        // track info task.
                        showDialog(3);
                    }
                }
                break;
            // Shares a text for the chosen row through the system chooser. A missing playlist or
            // item only shows an error toast.
            case 4:
                if (shareAllowed) {
                    // handle share menu item
                    String listeningTo = "";
                    intent = null;
                    if (currentPlaylist != null) {
                        AudioItem audioItem2 = currentPlaylist.getItem(position);
                        if (audioItem2 != null) {
                            listeningTo = getListeningToText(audioItem2);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, appId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Groups 3, 2 and 1 set the row as alarm, notification or ringtone sound. The group
            // number, not the RingtoneManager type, is passed on. When WRITE_SETTINGS is missing,
            // the request is parked and the user is asked first.
            case 3:
                if (!alarmAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    setSoundWithPermission(3, position);
                } else {
                    requestWriteSettings(3, position);
                }
                break;
            case 2:
                if (!notificationAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    setSoundWithPermission(2, position);
                } else {
                    requestWriteSettings(2, position);
                }
                break;
            case 1:
                if (!ringtoneAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    setSoundWithPermission(1, position);
                } else {
                    requestWriteSettings(1, position);
                }
                break;
            // Unknown groups go to super, which decides the return value.
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports the item as consumed, even when a failed check made it do
        // nothing.
        return true;
    }

    /**
     * Builds the share text. For example, title "Song", album "Hits" and artist "Band" give "Song
     * (Hits, Band)", and a public uri is appended after a space. With no title the uri alone is
     * used. The result is always wrapped in R.string.listening_to.
     */
    private String getListeningToText(AudioItem item)
    {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                // Parts are joined with commas in the order album, artist, year. For example,
                // artist "Band" and year "1999" with no album give "Song (Band, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";
                    if (hasAlbum) {
                        text += trackAlbum;
                        if (hasArtist) {
                            text += ", " + trackArtist;
                        }
                        if (hasYear) {
                            text += ", " + trackYear;
                        }
                    } else if (hasArtist) {
                        text += trackArtist;
                        if (hasYear) {
                            text += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        text += trackYear;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                if (item.hasPublicUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // An untitled item with no uri leaves text empty, so the result is listening_to
                // with an empty argument.
                String alt = item.uri;
                if (alt != null && alt.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Asks the manager to build the playlist again from the resource arrays. Its reply arrives as
     * PLAYLIST_EXPANDED, or as an ERROR broadcast carrying a status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev805483.app912635.Audio609981.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio609981_PlaylistManager.class);
        // The manager receives an empty playlist carrying the id, modes and owner before
        // expansion, and fills it from the four resource arrays.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio609981/playlist_22";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio609981_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", R.array.Audio609981_track_files);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio609981_track_titles);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio609981_track_descriptions);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio609981_track_types);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio609981_playlist.json");
        // This asks the manager to save after expanding, so the PLAYLIST_EXPANDED handler does not
        // save again.
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh indicator stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // arrives.
        showRefreshing();
    }

    /**
     * Each time the menu is shown, this checks the submenu entries that match the current shuffle
     * and repeat modes.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = null;
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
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
                // OFF is also the entry checked when the mode matches none of the cases.
                int modeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        modeId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem modeItem = subMenu.findItem(modeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Lookup order: the saved preference, then this playlist, then the service, then OFF.
     * getSavedRepeatMode returns OFF by default whenever preferences exist, so the later steps
     * only run when getPreferences yields null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * The same lookup order for shuffle, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        // These modes live in the named file returned by getPreferences() below. That file is
        // separate from the activity's own getPreferences(MODE_PRIVATE) file, which holds
        // listIndex, playerState and currentTrack.
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            // The default is OFF, so with preferences available this never returns null and the
            // saved mode always wins in getRepeatMode. valueOf throws IllegalArgumentException if
            // the stored name is no longer a RepeatMode constant.
            String savedMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(savedMode);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            // Shuffle follows the same rule: SEQUENTIAL is the default, and an unknown stored name
            // throws.
            String savedMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        return shuffleMode;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean actionDone = false;
        switch (item.getItemId()) {
            // The scroll position is saved before the list is rebuilt, so refreshAdapter can
            // restore it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio609981");
                actionDone = true;
                break;
            case R.id.stop:
                // Stop is sent even when the service is playing another playlist.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                actionDone = true;
                break;
            // The shuffle entries leave actionDone false, so super also receives the item after
            // the mode has been set.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat entries do nothing without a playlist and then fall through to super.
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    actionDone = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    actionDone = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    actionDone = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.share:
                StringBuilder listeningTo = new StringBuilder("");
                // The service's now-playing text is preferred. The fallback is the playlist's
                // current item, and after that the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        // The placeholder no_track text is never shared.
                        if (!title.equals(getString(R.string.no_track))) {
                            listeningTo.append(getString(R.string.listening_to, title));
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasPublicUrl()) {
                        if (listeningTo.length() > 0) {
                            listeningTo.append(" ");
                        }
                        listeningTo.append(audioItem.uri);
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    listeningTo.append(getListeningToText(currentPlaylist.getCurrentItem()));
                }
                String text = listeningTo.toString();
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, appId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                actionDone = true;
                break;
            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                actionDone = true;
                break;
        }
        if (actionDone) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Makes trackIndex current, hands this playlist to the service and sends PLAY with the index.
     * When the adapter has no item at that index, or no service is known, only the playlist's
     * index changes.
     */
    private void playTrack(int trackIndex)
    {
        if (currentPlaylist != null) {
            // The index is set before the service receives the playlist, so the play intent and
            // the list agree.
            currentPlaylist.setCurrentIndex(trackIndex);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
        AudioItem audioItem = null;
        if (playlistAdapter != null) {
            audioItem = playlistAdapter.getItem(trackIndex);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            // Every command sent for this list first clears the service's errorCount and auto
            // play.
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Forces the next updatePlayerUi to re-read the now-playing title.
            titleView = null;
            // While unbound, for example after onStop or a lost connection, audioService may still
            // be set. Binding again with the play intent restores the connection, and
            // onServiceConnected then refreshes the UI.
            if (!audioServiceBound) {
                bindingRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Each of these setters looks up its view once and caches it, and does nothing while the view
     * is missing.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is updated even when the view is missing, so the saved and compared title
        // always matches the last request.
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    private boolean isPhoneCapable()
    {
        boolean capable = true;
        // "phone" is Context.TELEPHONY_SERVICE. When there is no TelephonyManager the device
        // counts as capable; only PHONE_TYPE_NONE rules it out.
        TelephonyManager phManager = (TelephonyManager)getSystemService("phone");
        if (phManager != null) {
            if (phManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                capable = false;
            }
        }
        return capable;
    }

    /**
     * setRingtone checks this first, since the sound file needs mounted external storage.
     */
    private static boolean isExternalStorageMounted()
    {
        boolean mediaExists = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mediaExists = true;
        }
        return mediaExists;
    }

    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        // Below API 23, WRITE_SETTINGS is granted at install time, so this stays true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private void requestWriteSettings(int ringtoneType, int trackIndex)
    {
        // The type and track are kept in fields because the Settings screen returns through
        // onActivityResult with request code 50, and that result carries neither value.
        pendingPermissionType = ringtoneType;
        pendingTrackPosition = trackIndex;
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                Intent intent;
                switch (which) {
                    // OK opens the system's write-settings screen for this package. Its result
                    // comes back through onActivityResult with request code 50.
                    case DialogInterface.BUTTON_POSITIVE:
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // ACTION_MANAGE_WRITE_SETTINGS needs a package: URI to open this app's
                        // page. The package name is written out here and has to match the
                        // application id.
                        intent.setData(Uri.parse("package:com.mivorio.dev805483.app912635"));
                        startActivityForResult(intent, 50);
                        break;

                    // Cancel, or any other button, drops the parked request.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackPosition = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), dialogListener, cancelListener);
    }

    /**
     * Applies a shuffle mode to this playlist and to the service's playlist, then updates the
     * indicator, saves the mode and optionally shows a toast. Switching to SEQUENTIAL only assigns
     * the mode field.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service holds the identical playlist, it was already shuffled above,
                // and shuffling again would reorder it twice.
                boolean needShuffle = true;
                if (currentPlaylist != null) {
                    needShuffle = !serviceList.isIdentical(currentPlaylist);
                }
                if (needShuffle) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Persisted so getShuffleMode returns this mode in later sessions.
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu choices pass null and stay silent; indicator taps show a toast.
        showToast(message);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so repeated taps replace the text instead of queueing new
            // toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            // Sent to the service as well as to this playlist, since the service may hold a
            // different list.
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        showToast(message);
    }

    private SharedPreferences getPreferences()
    {
        // This private file is shared by name, so the repeat and shuffle modes persist here across
        // sessions.
        return getSharedPreferences("com.mivorio.dev805483.app912635.AudioActivity", Context.MODE_PRIVATE);
    }

    // Handle permission(s) in API level 23+ (Marshmallow)
    private void setSoundWithPermission(int ringtoneType, int trackIndex)
    {
        // pendingPermissionType holds the context menu group: 1 ringtone, 2 notification, 3 alarm.
        // It doubles as the requestPermissions request code. Both fields are cleared once the
        // sound is set or the request is answered.
        pendingPermissionType = ringtoneType;
        pendingTrackPosition = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // No permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String ringtoneMessage = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK passes the parked group as the request code, and
                                // onRequestPermissionsResult maps it back to a sound type.
                                ActivityCompat.requestPermissions(Audio609981.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackPosition = -1;
                    }
                };
                showPermissionDialog(ringtoneMessage, dialogListener, cancelListener);
            } else {
                // Without a rationale the request goes straight to the system, again with the
                // group number as the request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneType);
            }
        } else {
            // We have permission
            switch (ringtoneType) {
                // Group numbers are mapped to RingtoneManager types here. Groups 1 and 2 equal
                // TYPE_RINGTONE and TYPE_NOTIFICATION, but group 3 must become TYPE_ALARM, which
                // is 4, so a group cannot be passed through unmapped.
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Request codes 1 to 3 are the context menu groups set in setSoundWithPermission. Each maps to
     * its RingtoneManager type just as in that method's granted branch.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                // The track position comes from pendingTrackPosition, which was saved before the
                // system dialog was shown.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The fields are cleared for every request code, including codes handed to super, so a
        // stale track cannot be reused by a later request.
        pendingPermissionType = -1;
        pendingTrackPosition = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Returned from the WRITE_SETTINGS permission activity

            if (canWriteSettings()) {
                // Returning with the setting granted re-enters the flow, which may still ask for
                // storage permission before setting the sound.
                if (pendingPermissionType != -1 && pendingTrackPosition != -1) {
                    setSoundWithPermission(pendingPermissionType, pendingTrackPosition);
                }
            } else {
                // Permission denied
                pendingPermissionType = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setRingtone(int trackIndex, int ringtoneType)
    {
        // The checks run in this order: storage mounted, playlist present, valid index, not a live
        // stream, and, for TYPE_RINGTONE only, a phone radio. Each failure shows its own toast.
        if (isExternalStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem audioItem = null;
                if (currentPlaylist.isValidIndex(trackIndex)) {
                    audioItem = currentPlaylist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Live stream files cannot be set as ringtones
                        Toast.makeText(Audio609981.this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio609981.this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService does the work, and the playlist folder is sent along
                        // with the item.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The AudioItem goes in as a Parcelable extra, the same way it is stored
                        // in the saved state.
                        intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        intent.putExtra("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio609981.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both buttons share dialogListener, which tells them apart by its which argument. A cancel
     * goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener dialogListener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, dialogListener)
                .setNegativeButton(android.R.string.cancel, dialogListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev805483.app912635.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Gives the name of a RingtoneManager type for the error toasts in setRingtone.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                // Only the three RingtoneManager types are accepted and anything else throws, so
                // callers must map group numbers first.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return name;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the service's local broadcasts, registered in onStart, and mirrors state, position,
     * title and errors onto the player strip.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service plays another playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped service clears the title unless the no_track text is already
                        // showing.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing rebuilds the whole strip, which also starts the progress loop again.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused starts the blink. The time label stops moving because progressUpdater
                    // no longer reposts itself.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    // Preparing already shows the pause button and resets the time while the new
                    // track loads.
                    case Preparing:
                        if (audioService != null) {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                }
                // Every state change redraws the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                String currentText;
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    currentText = TimeFormatter.format(position);
                    setCurrentTime(currentText);
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, an incoming title is
                // blanked unless no_track is already showing.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED adopt the manager's static playlist with
     * the saved modes, merge it into the service, and refresh the list and indicators. NOT_LOADED
     * falls back to expanding, and an expansion error stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.Audio609981.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before currentPlaylist is replaced, so it compares the
                // service's list with the old playlist. A service with no playlist counts as a
                // match. A true value implies audioService is non-null, which the setPlaylist call
                // below relies on.
                boolean playlistsMatch = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null) {
                        playlistsMatch = true;
                    } else {
                        playlistsMatch = audioService.getPlaylist().isSameAs(currentPlaylist);
                    }
                }
                // The modes are read before the swap. The new list then takes the saved modes, or
                // the old playlist's when no preferences are available, rather than whatever the
                // loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist sourceList = Audio609981_PlaylistManager.getCurrentPlaylist();
                if (sourceList != null) {
                    currentPlaylist = sourceList;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    mergeIntoServicePlaylist(currentPlaylist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back through the manager. The expanded case below
                    // does not do this, because expandPlaylist already asks for
                    // SAVE_AFTER_EXPANDING.
                    savePlaylistToManager();
                    // When the service's list matched the old one or was empty, the service also
                    // gets the new list outright, even if mergeIntoServicePlaylist returned early.
                    if (playlistsMatch) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.errorCount = 0;
                    }
                    // The player strip and blink are refreshed here, but not in the expanded
                    // branch below.
                    updatePlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev805483.app912635.Audio609981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When there is no stored playlist file, this falls back to building the list from
                // the resource arrays.
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev805483.app912635.Audio609981.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistsMatch = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null) {
                        playlistsMatch = true;
                    } else {
                        playlistsMatch = audioService.getPlaylist().isSameAs(currentPlaylist);
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist sourceList = Audio609981_PlaylistManager.getCurrentPlaylist();
                if (sourceList != null) {
                    currentPlaylist = sourceList;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    mergeIntoServicePlaylist(currentPlaylist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistsMatch) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.errorCount = 0;
                    }
                }
                // This runs even when the manager returned no playlist, so the refresh indicator
                // never stays on after an expansion reply.
                hideRefreshing();
                return;
            }
            if ("com.mivorio.dev805483.app912635.Audio609981.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev805483.app912635.Audio609981.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING stops the refresh indicator;
                    // other errors leave it as is.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshing();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Sets up the controls and the list, restores track info and status from the bundle, then
     * obtains the playlist. Expandable lists come from the manager's file; finite ones are built
     * straight from the resource arrays. It ends with ads, rotation and theme colors.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio609981_activity_title);
        // The player controls are inflated into their stub before any control is looked up below.
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id declared on the inflated layout's root instead of replacing it
            // with another id.
            musicStub.setInflatedId(View.NO_ID);
            View inflatedLayout = musicStub.inflate();
            if (inflatedLayout == null) {
                musicStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize lets RecyclerView skip resizing itself when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean trackInfoLoaded = false;
        if (savedInstanceState != null) {
            detailsRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match onSaveInstanceState exactly, including "LastBad7Html".
            streamStatusMessage = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                trackInfoLoaded = true;
            }
            detailsTitle = savedInstanceState.getString("TrackInfoTitle");
            detailsAlbum = savedInstanceState.getString("TrackInfoAlbum");
            detailsArtist = savedInstanceState.getString("TrackInfoArtist");
            detailsGenre = savedInstanceState.getString("TrackInfoYear");
            detailsComment = savedInstanceState.getString("TrackInfoShoutcast");
            detailsDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Showing the restored title early keeps updatePlayerUi from re-reading it, unless
                // it is the no_track text.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a recreated activity does not repeat an
        // auto play.
        if (intent != null && savedInstanceState == null) {
            // A value of -1 means there is no auto play request.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        needsAutoPlay = false;
        // While the manager is still loading for an earlier instance, nothing is reloaded, and its
        // broadcast delivers the playlist.
        if (!Audio609981_PlaylistManager.isLoading(this)) {
            // Playlist.isExpandable decides from the type and file arrays whether the list comes
            // from the manager or is built here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio609981_track_types, R.array.Audio609981_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
                long maxAge = 86400000;
                // When a track info dialog is being restored, 0 is passed instead of one day.
                if (detailsRequested || trackInfoLoaded) {
                    maxAge = 0;
                }
                loadPlaylistFile(maxAge);
            } else {
                // Finite playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This is the same id expandPlaylist gives the expandable list.
                builder.id = "Audio609981/playlist_22";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Audio609981_track_files,
                        R.array.Audio609981_track_titles,
                        R.array.Audio609981_track_descriptions,
                        R.array.Audio609981_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                currentPlaylist = trackBuilder.build();
                // The adapter is filled right away, since no manager reply will come for a finite
                // list.
                refreshAdapter();
            }
        } else {
            // Only a fresh start recomputes these flags; a recreated activity keeps the saved
            // ones.
            if (savedInstanceState == null) {
                boolean playlistExists = Playlist.isExpandable(this,
                        R.array.Audio609981_track_types,
                        R.array.Audio609981_track_files);
                playlistExpandable = playlistExists;
                needRefreshAction = playlistExists;
            }
            // A refresh still running for an earlier instance shows the indicator here, and the
            // manager's reply hides it.
            if (Audio609981_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }
        // While this screen is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // A value of -1 tells applyThemeColors to read its colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Pairs with the bundle reads in onCreate, so the track info dialog, the refresh flags and the
     * title survive recreation.
     */
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Without an item the key is absent, so onCreate restores null.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", streamStatusMessage);
        outState.putBoolean("ShowingTrackInfo", detailsRequested);
        // The scroll position is read from the view only while the dialog is showing; otherwise
        // the last stored value is saved.
        if (detailsRequested) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", detailsTitle);
        outState.putString("TrackInfoAlbum", detailsAlbum);
        outState.putString("TrackInfoArtist", detailsArtist);
        outState.putString("TrackInfoYear", detailsGenre);
        outState.putString("TrackInfoShoutcast", detailsComment);
        outState.putString("TrackInfoDescription", detailsDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bindingRequested blocks a second bind while the first connection is still pending.
        if (!audioServiceBound && !bindingRequested) {
            bindingRequested = true;
            // bindService does not deliver this action to onStartCommand; the intent only reaches
            // the service's onBind.
            Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // Receivers are registered in onStart and unregistered in onStop. The null checks keep
        // registration to one instance of each.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev805483.app912635.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev805483.app912635.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.Audio609981.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio609981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio609981.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio609981.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev805483.app912635.Audio609981.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Shows the disabled player until the service connects.
        updatePlayerUi();
    }

    public void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the list position every time the screen leaves the foreground.
     */
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    public void onStop()
    {
        super.onStop();
        // Only expandable lists are saved; onCreate rebuilds finite lists from resources.
        if (playlistExpandable) {
            // Skipped while the manager is already saving.
            if (!Audio609981_PlaylistManager.isSaving(this)) {
                savePlaylistToManager();
            }
        }
        if (cacheSyncTask != null) {
            // cancel(true) also interrupts the background pass, and its loop stops at the next
            // isCancelled check.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // unbindService does not trigger onServiceDisconnected, so both flags are reset here to
        // let onStart bind again.
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindingRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped so the next updatePlayerUi looks them up fresh and re-reads
        // the title.
        titleView = null;
        seekBar = null;
        hideRefreshing();
    }

    /**
     * Reloads the content ad into the same layout onCreate used, when the base class asks for a
     * delayed load.
     */
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuAllowed) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh action exists only for expandable playlists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    public void onClick(View view)
    {
        if (view != null) {
            Intent intent = null;
            switch (view.getId()) {
                // Play always hands this playlist to the service first, so pressing it switches
                // the service to this list.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.errorCount = 0;
                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // getCurrentIndex() is sent as is, including -1 when no track is current.
                        int position = 0;
                        if (currentPlaylist != null) {
                            position = currentPlaylist.getCurrentIndex();
                        }
                        intent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio609981");
                    }
                    break;

                // Pause and Stop act on whatever the service is playing, which may be another
                // list.
                case R.id.pause:
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        // When the service plays another list, Next and Previous only move this
                        // list's current index and redraw.
                        if (currentPlaylist != null) {
                            // The MANUAL reason tells the playlist that the user asked for the
                            // advance.
                            currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (currentPlaylist != null) {
                            currentPlaylist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // for the new mode.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Id 2 is the track info dialog; id 3 is the progress dialog shown while the info loads.
        if (id == 2) {
            // The view is filled only while detailsRequested holds; every loader sets it before
            // calling showDialog(2).
            if (detailsRequested) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(detailsTitle != null && detailsTitle.length() > 0
                                ? detailsTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each field hides its heading, divider and text together when it is empty.
                    if (detailsArtist == null || detailsArtist.length() <= 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(detailsArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (detailsAlbum == null || detailsAlbum.length() <= 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(detailsAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    // The year views show detailsGenre, because onCreateDialog relabels their
                    // heading as genre.
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (detailsGenre == null || detailsGenre.length() <= 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(detailsGenre);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (detailsComment == null || detailsComment.length() <= 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(detailsComment);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (detailsDescription == null || detailsDescription.length() <= 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(detailsDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved scroll is only applied again when a description is shown.
                            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                // Posted so the scroll position is applied after the restored text
                                // has been laid out.
                                scrollview.post(new Runnable() {
                                    public final void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Id 3 starts a new load each time the progress dialog is shown.
            AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose uri equals streamStatusMessage is not fetched again, and the dialog
                    // shows only the title.
                    if (isDifferentFromLastHtml(item.uri)) {
                        gettingTrackInfoItem = item;
                        // Stream items get the stream-info task. Its listener routes the result to
                        // onStreamInfoReceived.
                        StreamInfoTask.DownloadListener2 callback = new Audio609981$TrackInfoDownloadListener(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        trackInfoTask = streamInfoTask;
                        String[] uris = new String[1];
                        uris[0] = item.uri;
                        streamInfoTask.execute(uris);
                    } else {
                        // TrackInfo2.empty() makes onStreamInfoReceived show only the item's title
                        // and description.
                        onStreamInfoReceived(item, TrackInfo2.empty());
                    }
                } else {
                    gettingTrackInfoItem = item;
                    // File items use one listener for both the asset task and the remote task.
                    TrackInfoListener callback = new Audio609981$TrackInfoLoadedListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String fileName = item.uri;
                            // Asset paths are relative to the playlist folder: folder "music" and
                            // uri "a.mp3" give "music/a.mp3".
                            String path = currentPlaylist != null ? currentPlaylist.folder : null;
                            if (path != null && !"".equals(path)) {
                                path += "/";
                                fileName = path + fileName;
                            }
                            // openFd throws for an asset that is missing or stored compressed, and
                            // the catch below then takes the fallback path.
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            assetInfoTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            // The dialog cannot be removed while it is being prepared, so the
                            // item's own details are posted.
                            if (handler != null) {
                                handler.post(new Audio609981$TrackInfoFallbackRunnable(this, item));
                            }
                        }
                    } else {
                        // Items that are neither streams nor assets are looked up by uri with
                        // RemoteInfoTask.
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteInfoTask;
                        String[] uris = new String[1];
                        uris[0] = item.uri;
                        remoteInfoTask.execute(uris);
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio609981$TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Each dialog is built once per id and reused. removeDialog forces a rebuild, which
     * applyTrackDetails relies on.
     */
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // trackInfoView is replaced every time dialog 2 is rebuilt.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // This screen's fourth line holds the genre where others hold the year.
                ((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.track_info_genre);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                // Either button, or a cancel, ends the track info state so the
                                // dialog is not reopened after recreation.
                                detailsRequested = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                detailsRequested = false;
                            }
                        })
                        .create();
                break;

            case 3:
                // The indeterminate spinner has no progress value, so only a result or a cancel
                // ends it.
                ProgressDialog pDialog = new ProgressDialog(this);
                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel only cleans up while a task is running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills in the track info fields and replaces the progress dialog with the track info dialog.
     */
    void onStreamInfoReceived(final AudioItem item, final TrackInfo2 info)
    {
        // Posted to the handler so the dialogs change on the main thread. The task and item fields
        // are cleared first so a new request can start.
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);
                    String shoutcastInfo = "";
                    // A null or empty result shows only the item's title and an empty stream
                    // section.
                    if (info == null || info == TrackInfo2.empty()) {
                        detailsTitle = item.title;
                    } else {
                        final String nl = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // The title and the current song are separated by a blank line, made
                            // of two line separators.
                            detailsTitle = item.title + nl + nl + info.getSongTitle();
                        } else {
                            detailsTitle = item.title;
                        }
                        // A non-zero status counts as online.
                        shoutcastInfo += getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        // metadata_current_listeners takes two arguments: the current listeners
                        // first, then the unique listeners.
                        shoutcastInfo += nl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcastInfo += nl + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcastInfo += nl + getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcastInfo += nl + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    detailsComment = shoutcastInfo;
                    // Artist, album and genre are cleared so their rows hide in onPrepareDialog.
                    detailsArtist = "";
                    detailsAlbum = "";
                    detailsGenre = "";
                    detailsDescription = item.description;
                    // Stream details always open at the top of their scroll view.
                    trackInfoScrollY = 0;
                    detailsRequested = true;
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /** Ends the lookup the progress dialog stood for: no task or item is left waiting. */
    void clearTrackInfoTask()
    {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
    }

    /** Drops an info dialog built for earlier details, so showDialog builds it from the new ones. */
    void applyTrackDetails()
    {
        removeDialog(2);
    }

    /** The info dialog opens at its top. */
    void prepareDetailsDialog()
    {
        trackInfoScrollY = 0;
    }

    private boolean isDifferentFromLastHtml(String address)
    {
        // A null address never differs. While streamStatusMessage is null, any non-null address differs.
        boolean retVal = false;
        if (address != null) {
            if ( ! address.equals(streamStatusMessage) ) {
                retVal = true;
            }
        }
        return retVal;
    }

    /**
     * Tints the player controls. play, pause, prev, next, the title and both times take
     * primaryColor; the two mode indicators take secondaryColor until updateShuffleIndicator or
     * updateRepeatIndicator tints them again.
     */
    private void applyThemeColors(int color)
    {
        // A value of -1 means no color was supplied. primaryColor keeps its current value when the
        // toolbar theme cannot be resolved.
        if (color == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                // The toolbar theme's text color becomes the primary tint.
                color = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, resId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        // The secondary color matches the primary unless the theme supplies a secondary text
        // color.
        secondaryColor = primaryColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getTheme(this, resId), primaryColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    protected void onToolbarSwatchReady(int bgColor, int txtColor)
    {
        // A value of -1 means the swatch gave no background color.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        // The swatch's text color is passed on as is, so a -1 there also means the colors are read
        // from the theme.
        applyThemeColors(txtColor);
    }

    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    public void onDestroy()
    {
        // Cancels any pending track info load before the activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        // This is the only place audioService is set back to null.
        audioService = null;
        // blinkTimer is set where it is declared and never reassigned, so it is stopped without a
        // null check.
        blinkTimer.stop();
        super.onDestroy();
    }

    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            // Ads are refreshed only for expandable lists, alongside the playlist refresh.
            AdManager.refresh();
            PlaylistStatus status = Audio609981_PlaylistManager.getStatus(this);
            // An expanded list is expanded again; a saved one is reloaded with the one-day max
            // age.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000);
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track when both lists match
    private void mergeIntoServicePlaylist(Playlist list)
    {
        // Both callers assign currentPlaylist = list just before calling, so the matches() test
        // below compares the service's list with the incoming one. When the service holds no
        // playlist, the list is handed over as is and its playerState is left untouched.
        if (audioService != null && list != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.validate();
                // If the service's list does not match, the service only takes the new list when
                // isSameAs holds. Otherwise this returns and the service keeps playing its own
                // playlist.
                if (!serviceList.matches(currentPlaylist)) {
                    if (!serviceList.isSameAs(list)) {
                        return;
                    }
                    // The service's index is trusted only when it points at the item the service
                    // is actually playing. Otherwise the playing item is searched for in the new
                    // list, first with indexOf and then by uri.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = list.indexOf(item);
                            if (index == -1) {
                                index = list.indexOfUri(item.uri);
                            }
                        } else {
                            // With no current item in the service the index becomes -1, and the
                            // isValidIndex check below then leaves the new list's current index
                            // unchanged.
                            index = -1;
                        }
                    }
                    if (list.isValidIndex(index)) {
                        list.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the adapter can draw the playing or
                // paused row for this list.
                list.playerState = audioService.getState();
            }
            // Reached when the service had no list, when the lists match, or when they are the
            // same playlist; only the early return above skips the hand-over.
            audioService.setPlaylist(list);
            audioService.errorCount = 0;
        }
    }
}
