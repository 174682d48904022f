/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services. onStart binds an audio playback service and an audio cache service
 * and registers three local broadcast receivers; onStop saves the cache, unbinds both and
 * unregisters the receivers, so service references and receivers exist only between those two
 * calls. loadTrack fills the header and description for trackIndex, then pulls cache status and
 * saved position from the cache service and play state from the audio service. Buttons, the
 * context menu and the options menu send play, pause, download, delete and stop requests as direct
 * service calls or intents, and the receivers feed state, position, download progress and errors
 * back to the status text, seek bar and menu items.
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
 * The shown episode is identified by the pair playlist and trackIndex; getCurrentFileName and most
 * menu and service helpers read the file name from that pair, so both must be set before any
 * download, delete or play action has an effect.
 */
public class Podcast_1626919756_c1a6b22bb7_Episode extends MivorioActivity {

    /**
     * Static, so one value covers every instance; when false the download items are left out of
     * the context menu and hidden in the options menu.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Shared static checker that isParentReachable asks, with the key "material", whether a parent
     * screen can be navigated to.
     */
    private static MivorioActivity.ParentChecker parentNavigator = new MivorioActivity.ParentChecker();

    /**
     * -1 means not yet resolved; onCreate looks it up once through AppUtils and loadTrack turns it
     * back into a source name for the "Show Track" analytics category.
     */
    int sourceId = -1;
    /**
     * Index into playlist of the episode on screen, or -1 when none is shown. Only loadTrack
     * changes it, and only after the playlist returns an item for the new index;
     * onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;
    /**
     * Comes from the playlist manager, or from the audio service when the service already holds a
     * matching or compatible playlist, so this reference can be swapped for the service's own
     * instance.
     */
    private Playlist playlist;
    /**
     * Set just before bindService so a second onStart or play request does not bind again while
     * the connection is still pending; cleared in onStop together with the connected flag.
     */
    private boolean audioBindRequested;
    /**
     * True only after onServiceConnected obtained a non-null service; cleared when the service
     * disconnects or onStop unbinds.
     */
    private boolean audioServiceConnected;
    /**
     * Color applied to the play and pause icons and the header and time texts; applyToolbarColor
     * overwrites this default with the theme or swatch text color.
     */
    private int tintColor = 0xdfffffff;
    /**
     * Menu items captured in onCreateOptionsMenu; they stay null until the options menu exists,
     * which is why every visibility update checks them first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Kept only when the toolbar swatch delivers a real background color, that is, anything other
     * than -1.
     */
    private int toolbarColor;
    /**
     * When true the share item is pinned to the toolbar with its icon; when false it is removed
     * from the menu.
     */
    private boolean shareEnabled = true;
    /**
     * Flipped on each blinker tick to alternate the current time text between visible and
     * invisible.
     */
    private boolean blinkVisible;
    /**
     * Preferred way to play a remote, uncached episode; reloaded from PodcastPreferences in every
     * onStart and used by the play button and the plain Play context item.
     */
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * Non-null only while the audio service is bound and its binder returned a live reference;
     * every use is guarded for null or goes through a helper that is.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Same pattern as the audio flags: the requested flag blocks repeat binds, the bound flag is
     * set in onServiceConnected and both are reset in onStop.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBindRequested;
    /**
     * Receivers are registered with this local manager, so only broadcasts sent through the app's
     * own LocalBroadcastManager reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is non-null exactly while it is registered; onStop unregisters and nulls it so
     * the next onStart registers a fresh one.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * View references are looked up lazily by the helpers that use them; statusText and seekBar
     * are cleared in onStop and fetched again afterwards.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ProgressBar downloadProgress;
    /**
     * Used to post the delayed status restore after a cached file is deleted; posted runnables run
     * on the thread that created the activity.
     */
    private final Handler handler = new Handler();

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed category string that also appears as the event category in the play analytics
        // calls.
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1626919756_c1a6b22bb7_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates the check to the shared ParentChecker using this activity and the key
        // "material".
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the string array resource, so the candidates can
        // change without code changes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        // finish is called before the base handler, so the screen closes even if the base class
        // would otherwise handle back differently.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before onStart runs, which registers all three receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1626919756_c1a6b22bb7_activity_title);

        // The controls are inflated from the episode_controls layout into the stub's place; when
        // the stub is missing from the layout nothing is inflated and the lookups below may find
        // no views.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // The inflated controls keep the id given in their own layout.
            stub.setInflatedId(View.NO_ID);
            // inflate replaces the stub in the view hierarchy with the new layout and returns its
            // root.
            View inflated = stub.inflate();
            if (inflated == null) {
                // Nothing was inflated, so keep the stub from occupying space
                stub.setVisibility(View.GONE);
            }
        }

        // Looked up only after the stub has been inflated, because the buttons live in the
        // controls layout; each button gets a click listener and a context menu so a long press
        // opens the episode context menu.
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

        // The surrounding container also opens the context menu; updatePlayPauseButtons later
        // gives it the play or pause click listener to match the visible button.
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) registerForContextMenu(buttonsView);

        // Resolved once per instance; a value other than -1 is never looked up again.
        if (sourceId == -1) {
            sourceId = AppUtils.getSourceId(
                    this, "com.mivorio.dev805483.app912635.Podcast_1626919756_c1a6b22bb7");
        }

        // A restored index is loaded here only if a playlist is already present; otherwise
        // trackIndex just holds the value and onStart loads it once the playlist is fetched.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        // The local trackIndex shadows the field; loadTrack assigns the field only when the
        // playlist has an item at that index, so an intent without TRACK_INDEX (-1) leaves nothing
        // shown.
        if (playlist != null && trackIndex == -1) {
            // No saved index, so take the track index from the intent
            Intent intent = getIntent();
            if (intent != null) {
                final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1626919756_c1a6b22bb7_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackIndex);
            }
        }

        // onDelayedAdLoad loads into the same contentAdLayout again later.
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Makes the hardware volume keys adjust the music stream while this screen is in front,
        // even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Tint the controls with the toolbar theme's color
        applyToolbarColor(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Stops the blink timer so its runnable no longer toggles the time text once the activity
        // is gone.
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored even when it is -1; onCreate then sees -1 and falls back to the intent's
        // TRACK_INDEX.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // The new intent replaces the stored one so later getIntent calls, such as in onStart,
        // read its TRACK_INDEX; the playlist is swapped only if the manager has one, and an index
        // of -1 keeps the current track on screen.
        if (intent != null) {
            setIntent(intent);
            Playlist playlist = Podcast_1626919756_c1a6b22bb7_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                this.playlist = playlist;
            }

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The playlist is fetched lazily here because the field starts null. A saved index wins
        // over the intent: for example, an intent with TRACK_INDEX 3 and no saved state leaves
        // trackIndex at -1, so the intent branch loads track 3.
        if (playlist == null) {
            playlist = Podcast_1626919756_c1a6b22bb7_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    }
                }
            }
        }

        // Re-read on every start so a change made on the preferences screen applies as soon as the
        // user returns.
        playMode = PodcastPreferences.getPlayerType(this);

        // Binds at most once per start; the intent carries player type 2, the same value this
        // screen writes into the service elsewhere and checks in its broadcasts.
        if (!audioServiceConnected && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound, so it keeps running while unbound, and
        // BIND_IMPORTANT raises its priority while bound. If it is already bound, the shared cache
        // file is selected and the episode's own cache file merged in, as the connection callback
        // does on first connect.
        if (!cacheServiceBound && !cacheServiceBindRequested) {
            cacheServiceBindRequested = true;
            final String action = "com.mivorio.dev805483.app912635.AudioCache.action.START";
            Intent intent = new Intent(action, null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && cacheService != null) {
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast_1626919756_c1a6b22bb7_cache.dat");
        }

        // The audio receiver follows playback state, the now-playing text, position, track changes
        // and errors; the default category is added so intents carrying it still match.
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

        // Download progress, completion, cancellation and errors from the file downloader come
        // through this receiver; it acts only on broadcasts whose URI matches the shown episode.
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        // Cache events for downloaded, already cached, deleted, cancelled, failed and changed
        // status are routed to the cache receiver, which also checks the URI against the shown
        // episode.
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
            }
        }

        // On a first start the audio service is not bound yet, so this does nothing;
        // onServiceConnected calls it again once the service arrives.
        refreshPlayback();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The cache is saved before unbinding, while cacheService still refers to the bound
        // service.
        AudioCacheService.saveCache(this, cacheService);

        // Resetting both flags and the reference lets the next onStart bind again and makes every
        // helper treat the service as absent until then.
        if (audioServiceConnected) {
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBindRequested = false;
            cacheService = null;
        }
        // Unregistering here keeps broadcasts from updating views while the activity is not
        // visible.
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

        // Cleared so the next lookups go through findViewById again; the seek bar updater also
        // stops on its next tick because seekBar is null.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Nothing is added when no menu object is supplied.
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Items are offered only when both the cache service and the playlist exist. This branch
        // covers a remote episode that is not cached yet; for example a QUEUED file gets Cancel
        // and Stream but no Download items, since isDownloadable rejects QUEUED.
        if (cacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isRemote() && !cacheService.hasCachedFile(getCurrentFileName())) {
                if (downloadsEnabled && isDownloadable(getCurrentFileName())) {
                    addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileName())) {
                    addMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }
                // Stream is offered unless the file is already streaming, downloading, downloaded,
                // playing or paused.
                boolean streamOK = false;
                if (cacheService != null) {
                    CacheItem.CacheState state = cacheService.getStatus(getCurrentFileName());
                    streamOK = state != CacheItem.CacheState.STREAMING
                            && state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED
                            && state != CacheItem.CacheState.PLAYING
                            && state != CacheItem.CacheState.PAUSED;
                }
                if (streamOK) {
                    addMenuItem(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
                }
                // isCurrentPlaying is evaluated first and is true only with a non-null
                // audioService, which the following isPlaying and isPaused calls need.
                if (isCurrentPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                if (!isCurrentPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                }
            } else {
                // Local or already cached episode: Play when this track is not playing in the
                // service, Pause while it plays, and Stop while it is playing or paused.
                if (!isCurrentPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                }
                if (isCurrentPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                }
            }
            // Rewind appears once the seek bar has moved past zero, whether from playback or from
            // a saved position.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
            }
            // Delete is offered whenever the cache holds a copy of the shown episode, independent
            // of the branch taken above.
            if (cacheService.hasCachedFile(getCurrentFileName())) {
                addMenuItem(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // null means use the preferred mode. The Stream case sets STREAM and falls through into
        // Play, so choosing Stream plays by streaming even when the preference says download.
        PlayerType playerType = null;
        switch (item.getItemId()) {
            // Download and play: a PendingIntent that plays this track is created with a new id
            // from IdGenerator and handed to the cache service, either directly when bound or
            // inside a DOWNLOAD intent with the AUTOPLAY extras when not.
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (playlist == null) return true;
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    final int nextId = IdGenerator.nextId();
                    PendingIntent autoplayIntent = Podcast_1626919756_c1a6b22bb7.createPlayPendingIntent(
                            this, playlist, trackIndex, audioItem.title, nextId);
                    if (cacheService != null) {
                        cacheService.download(getCurrentFileName(), false, true, autoplayIntent);
                    } else {
                        Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFileName());
                        intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY_INTENT", autoplayIntent);
                        startService(intent);
                    }
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1626919756_c1a6b22bb7");
                }
                break;
            // Plain download without autoplay, by direct call when bound or by a DOWNLOAD intent
            // with AUTOPLAY false when not.
            case CONTEXT_MENU_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.download(getCurrentFileName(), false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFileName());
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            // Cancelling needs the bound service; without it the choice does nothing.
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileName());
                }
                break;
            case CONTEXT_MENU_STREAM:
                playerType = PlayerType.STREAM;
            case CONTEXT_MENU_PLAY:
                if (playerType == null) {
                    playerType = playMode;
                }
                play(playerType);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1626919756_c1a6b22bb7");
                break;
            case CONTEXT_MENU_PAUSE:
                if (isCurrentPlaying()) {
                    pausePlayback();
                }
                break;
            // Rewind acts only when the service holds this playlist: it seeks to 0 and clears the
            // saved progress of the service's current item, but resets the seek bar only when that
            // item is the shown track.
            case CONTEXT_MENU_REWIND:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setProgress2(audioItem.fileName, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                break;
            // Stopping only applies when the service holds this playlist.
            case CONTEXT_MENU_STOP:
                // Send stop command to audio service
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            // Deletion runs by direct call or by a DELETE intent; either way the outcome arrives
            // as a DELETED broadcast handled in the cache receiver.
            case CONTEXT_MENU_DELETE:
                if (cacheService != null) {
                    cacheService.deleteFile(getCurrentFileName());
                } else {
                    Intent intent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFileName());
                    startService(intent);
                }
                break;
            // Ids other than the nine context constants go to the base class.
            default:
                return super.onContextItemSelected(item);
        }
        // Returning true marks the item as handled so the selection is not passed on.
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Reloads the ad into the same layout used in onCreate.
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // References are kept so onPrepareOptionsMenu, updateOptionsMenu and
        // updateGotoCurrentTrackItem can change visibility later without searching the menu.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // The share item is pinned to the toolbar and given the share icon; when sharing is
        // disabled it is removed instead.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    final int resId = R.drawable.ic_share_black_24dp;
                    shareItem.setIcon(resId);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }


    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        // Go to current track is visible only when the service holds this playlist, the playlist
        // has a current index and that index differs from the shown one: current 2 with shown 5
        // shows it, current 2 with shown 2 hides it.
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean playlistIsActive = playlist.matches(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(playlistIsActive && currentIndex != -1 &&
                        currentIndex != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // All three download items are hidden when downloads are disabled, the cache service is
        // unbound or there is no playlist.
        if (!downloadsEnabled || cacheService == null || playlist == null) {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        } else {
            // A remote episode without a cached copy can show Download if its state still allows a
            // download and Cancel if it is queued or downloading; Delete depends only on a cached
            // copy.
            String fileName = getCurrentFileName();
            AudioItem item = playlist.getItem(trackIndex);
            final boolean streamable = (item != null)
                    && item.isRemote() && !cacheService.hasCachedFile(fileName);
            if (downloadItem != null) {
                downloadItem.setVisible(streamable && isDownloadable(fileName));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(streamable && isQueuedOrDownloading(fileName));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(cacheService.hasCachedFile(getCurrentFileName()));
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the preferences and share cases set intent; it is started after the switch.
        Intent intent = null;
        switch (item.getItemId()) {
            // Jumps to the playlist's own current index; a toast explains when there is no current
            // track or no playlist.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        loadTrack(index);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            // Same behavior as the Rewind context item: seek to 0, clear saved progress of the
            // current item, and reset the seek bar only for the shown track.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setProgress2(audioItem.fileName, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                break;
            case R.id.stop:
                // Send stop command to audio service
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                break;
            // Download without autoplay, by direct call or by intent when the cache service is
            // unbound.
            case R.id.download:
                if (cacheService != null) {
                    cacheService.download(getCurrentFileName(), false);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFileName());
                    downloadIntent.putExtra("com.mivorio.dev805483.app912635.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                break;
            // Has no effect unless the cache service is bound.
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileName());
                }
               break;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteFile(getCurrentFileName());
                } else {
                    Intent cacheDeleteIntent = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    cacheDeleteIntent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", getCurrentFileName());
                    startService(cacheDeleteIntent);
                }
                break;
            // Builds "title (author, subtitle, date) url", leaving out empty parts; for example
            // author "A", subtitle "S" and no date give "T (A, S) url". A date that DateParser
            // cannot read adds nothing.
            case R.id.share:
                String shareText = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String itemTitle = audioItem.title;
                        String authorText = audioItem.author;
                        String subtitleText = audioItem.subtitle;
                        String dateText = audioItem.date;
                        boolean hasAuthor = (authorText != null) && (authorText.length() > 0);
                        boolean hasSubtitle = (subtitleText != null) && (subtitleText.length() > 0);
                        boolean hasDate = (dateText != null) && (dateText.length() > 0);
                        if (hasAuthor || hasSubtitle || hasDate) {
                            String detailText = itemTitle + " (";
                            if (hasAuthor) {
                                detailText += authorText;
                                if (hasSubtitle) {
                                    detailText += ", " + subtitleText;
                                }
                                if (hasDate) {
                                    Date date = DateParser.parse(dateText);
                                    if (date != null) {
                                        detailText += ", " + DateUtils.formatDateTime(this,
                                                date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasSubtitle) {
                                detailText += subtitleText;
                                if (hasDate) {
                                    Date date = DateParser.parse(dateText);
                                    if (date != null) {
                                        detailText += ", " + DateUtils.formatDateTime(this,
                                                date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(dateText);
                                if (date != null) {
                                    detailText += DateUtils.formatDateTime(this,
                                            date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            itemTitle = detailText + ")";
                        }
                        shareText = itemTitle + " " + audioItem.fileName;
                    }
                    // With a playlist the activity title is replaced by the built text, which
                    // stays empty when no item exists at trackIndex; the result is wrapped in the
                    // listening_to string.
                    title = shareText;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT,
                        getString(R.string.listening_to, title));
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        if (intent != null) {
            startActivity(intent);
        }

        return true;
    }

    @Override
    protected void setContentView() {
        // Supplies the layout the base class inflates; the music_controls stub used in onCreate
        // lives in it.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means the swatch has no background color, so the controls and header keep their
        // current backgrounds.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
            LinearLayout headerView = (LinearLayout) findViewById(R.id.episode_header);
            if (headerView != null) {
                headerView.setBackgroundColor(toolbarColor);
            }
        }

        // The text color is passed through; -1 makes applyToolbarColor fall back to the toolbar
        // theme's text color.
        applyToolbarColor(textColor);
    }

    private void applyToolbarColor(int textColor) {
        // For -1 the toolbar_theme attribute is resolved; if it resolves to 0 no theme exists and
        // tintColor keeps its previous value, which starts as the field default.
        if (textColor == -1) {
            int tintResourceId = ThemeUtils.getAttributeResourceId(this,
                    R.attr.toolbar_theme);
            if (tintResourceId != 0) {
                textColor = tintColor = ThemeUtils.getTextColor(ThemeUtils.applyTheme(this, tintResourceId));
            }
        } else {
            tintColor = textColor;
        }

        // SRC_IN keeps the icon's shape and replaces its pixels with tintColor, so both buttons
        // take the toolbar text color.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        // The time, status, track and date texts use the same color so they stay readable on the
        // toolbar-colored background.
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }

    /**
     * Lazily finds the seek bar; returns null if the layout has none, so callers check the result
     * before using seekBar.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Created once per activity and shared by the play button and the buttons container.
     */
    private final View.OnClickListener playClickListener = new PlayClickListener();

    private final View.OnClickListener pauseClickListener = new PauseClickListener();

    private final ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder and the service read from its reference; a null
            // reference leaves the activity unconnected.
            ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.serviceReference.get();
            if (audioService == null) {
                return;
            }
            // With the service now set, refreshPlayback can read its duration and position for the
            // seek bar.
            audioServiceConnected = true;
            refreshPlayback();
            if (playlist != null) {
                // Give the service our playlist unless it has a matching one or is busy with another
                Playlist plist = audioService.getPlaylist();
                // An empty service playlist takes ours; a different playlist is replaced only
                // while the service is not preparing, playing or paused, so ongoing playback of
                // another list is never cut off here.
                if (plist == null || plist.getSize() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    if (!playlist.matches(plist)) {
                        if (plist.state != AudioService.PlaybackState.Preparing &&
                                plist.state != AudioService.PlaybackState.Playing &&
                                plist.state != AudioService.PlaybackState.Paused) {
                            // The service is idle with a different playlist, so substitute ours
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    } else {
                        // Take the playlist from the service so our index matches what the service has
                        playlist = plist;
                    }
                }
                // Rebuilds the options menu so onPrepareOptionsMenu evaluates Go to current track
                // against the service.
                supportInvalidateOptionsMenu();
                // If this track is the one paused in the service, blink the current time
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                        audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                        startBlink();
                    }
                }
            } else {
                // Without a playlist of our own, the service's playlist is adopted if it was set
                // with player type 2 and its class name matches this activity's or contains its
                // fragment; the service's current track is then shown.
                Playlist plist = audioService.getPlaylist();
                if (plist != null && plist.getSize() > 0 &&
                        audioService.getPlayerType() == 2) {
                    String podcastClassName = Podcast_1626919756_c1a6b22bb7_Episode.this.getClass().getName();
                    if (podcastClassName.equals(plist.playlistClassName) ||
                            podcastClassName.contains(plist.playlistClassNameFragment)) {
                        playlist = plist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg) {
            // audioBindRequested is left as it is, so a new bind happens only after onStop resets
            // it.
            audioServiceConnected = false;
            audioService = null;
        }
    };

    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The bound flag is set even when the reference is null; later code still checks
            // cacheService itself.
            ServiceBinder b = (ServiceBinder) binder;
            cacheService = (AudioCacheService) b.serviceReference.get();
            cacheServiceBound = true;
            if (cacheService != null) {
                // Load the cache first, then update the UI from its contents
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadAndMerge("Podcast_1626919756_c1a6b22bb7_cache.dat");

                // The shown track's cache status is displayed as soon as the cache is loaded.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.fileName);
                        // The progress of the track playing in the service is shown by refreshPlayback
                        boolean isCurrentTrackPlaying = (audioService != null) &&
                                playlist.matches(audioService.getPlaylist()) &&
                                audioService.currentTrackIndex == trackIndex;
                        // Otherwise the saved position stored in the cache is shown on the seek
                        // bar.
                        if (!isCurrentTrackPlaying) {
                            updateCacheProgress(item.fileName);
                        }
                    }
                    // Download, cancel and delete visibility can change now that the cache
                    // contents are known.
                    updateOptionsMenu();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg) {
            // Only the bound flag is cleared; the requested flag still blocks rebinding until
            // onStop resets it.
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs while the service is playing or paused but touches the seek bar only when the
            // service's track is the shown one; it reposts itself every 1000 ms only while
            // playing, so a pause ends the loop and refreshPlayback restarts it.
            if (seekBar != null && audioService != null
                    && (audioService.isPlaying() || audioService.isPaused())) {
                if ((playlist != null) && playlist.matches(audioService.getPlaylist()) &&
                        (audioService.currentTrackIndex == trackIndex)) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        // Posting through the seek bar runs the update on the UI thread; a zero or
                        // negative position shows 0:00.
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekBarUpdater, 1000L);
                }
            }
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // STATE_CHANGED is applied only when it carries player type 2, the playlist's current
            // index is the shown track and the broadcast item is the same as the playlist's
            // current item; any other case resets the seek bar, shows Play and stops blinking.
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra(
                        "com.mivorio.dev805483.app912635.extra.CURRENT_ITEM");
                if (playerType == 2 && playlist != null && currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        currentItem.isSameAs(playlist.getCurrentItem())) {
                    // The STATE extra must be the name of a PlaybackState constant, since valueOf
                    // throws for any other string.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
                    // Playing shows the cache status, or PLAYING when the cache has none; Paused
                    // blinks and shows PAUSED; Stopped resets and shows the cache status or
                    // STOPPED, which clears the text; Preparing shows buffering only for a remote
                    // file without a cached copy.
                    if (state == AudioService.PlaybackState.Playing) {
                        refreshPlayback();
                        stopBlink();
                        String fileName = getCurrentFileName();
                        CacheItem.CacheState newState = CacheItem.CacheState.PLAYING;
                        showCacheState(resolveCacheStatus(fileName, newState));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startBlink();
                        showCacheState(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlink();
                        String fileName = getCurrentFileName();
                        CacheItem.CacheState newState = CacheItem.CacheState.STOPPED;
                        showCacheState(resolveCacheStatus(fileName, newState));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                if (item.isRemote() &&
                                        !(cacheService != null && cacheService.hasCachedFile(item.fileName))) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    // The go-to item is refreshed only when playback starts, since the shown track
                    // then matches the playing one.
                    if (AudioService.PlaybackState.valueOf(stateName) ==
                            AudioService.PlaybackState.Playing) {
                        updateGotoCurrentTrackItem();
                    }
                } else {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlink();
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates for other files are ignored; for the shown file they move the
                // seek bar, update the time text and store the position as the file's progress.
                String fileName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");
                if (isCurrentFile(fileName)) {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress2(fileName, seekPosition);
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED".equals(action)) {
                // The screen follows the service to its new track; an unchanged index causes no
                // reload.
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex) {
                    // Update view to show the current track
                    loadTrack(newTrackIndex);
                }
            } else if ("com.mivorio.dev805483.app912635.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the audio service is bound.
                if (audioService != null) {
                    showCacheState(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each branch compares the broadcast's URI or file with the shown file name; empty
            // values are rejected first so they never match the empty name returned when no track
            // is shown.
            String action = intent.getAction();
            // Refreshes the menu when either of the two cache files this screen uses has been
            // loaded.
            if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.LOADED".equals(action)) {
                // Check to see if it was this episode's cache that got loaded
                String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILENAME");
                if (filename != null &&
                        (filename.equals("audio_cache.dat") ||
                                filename.equals("Podcast_1626919756_c1a6b22bb7_cache.dat"))) {
                    updateOptionsMenu();
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String downloadUrl = intent.getStringExtra(
                        "com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (downloadUrl != null && downloadUrl.length() > 0) {
                    if (downloadUrl.equals(getCurrentFileName())) {
                        updateOptionsMenu();
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev805483.app912635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String downloadUrl = intent.getStringExtra(
                        "com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (downloadUrl != null && downloadUrl.length() > 0) {
                    if (downloadUrl.equals(getCurrentFileName())) {
                        hideDownloadProgress();
                        updateOptionsMenu();
                        showCacheState(CacheItem.CacheState.DOWNLOADED);
                        if (downloadUrl != null && cacheService != null && playlist != null) {
                            // Store the downloaded state together with the current position, if there is one
                            int index = -1;
                            if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                                index = audioService.getPosition();
                            }
                            if (index != -1) {
                                cacheService.setProgressAndStatus(
                                        downloadUrl,
                                        index,
                                        CacheItem.CacheState.DOWNLOADED);
                            } else {
                                cacheService.setStatus(
                                        downloadUrl, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED".equals(action)) {
                String downloadUrl = intent.getStringExtra(
                        "com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (downloadUrl != null && downloadUrl.length() > 0) {
                    if (downloadUrl.equals(getCurrentFileName())) {
                        // The deleted message is shown at once, then after 4500 ms the status is
                        // restored from the live play state, or from the cache when nothing plays.
                        setStatusText(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            // The delayed runnable reads the service fields when it runs, not when
                            // it is posted, so both null checks cover services unbound in the
                            // meantime.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showCacheState(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            showCacheState(CacheItem.CacheState.PAUSED);
                                        } else if (cacheService != null) {
                                            showCacheState(cacheService.getStatus(getCurrentFileName()));
                                        }
                                    } else if (cacheService != null) {
                                        showCacheState(cacheService.getStatus(getCurrentFileName()));
                                    }
                                    updateOptionsMenu();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast_1626919756_c1a6b22bb7_Episode.this,
                                context.getString(R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.CANCELLED".equals(action)) {
                // A cancelled download of the shown file shows CANCELLED and may bring the
                // Download item back.
                String downloadUrl = intent.getStringExtra(
                        "com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (downloadUrl != null && downloadUrl.length() > 0) {
                    if (downloadUrl.equals(getCurrentFileName())) {
                        showCacheState(CacheItem.CacheState.CANCELLED);
                        updateOptionsMenu();
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.ERROR".equals(action)) {
                // The service's own message is shown when present; otherwise the generic ERROR
                // text.
                String downloadUrl = intent.getStringExtra(
                        "com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (downloadUrl != null && downloadUrl.length() > 0) {
                    if (downloadUrl.equals(getCurrentFileName())) {
                        String message = intent.getStringExtra(
                                "com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, message));
                        } else {
                            showCacheState(CacheItem.CacheState.ERROR);
                        }
                        updateOptionsMenu();
                    }
                }

            } else if ("com.mivorio.dev805483.app912635.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE names the file in the FILE extra, and its STATUS value must be a
                // CacheState constant name for valueOf.
                String fileName = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FILE");
                if (fileName != null && fileName.length() > 0) {
                    if (fileName.equals(getCurrentFileName())) {
                        String statusString = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.STATUS");
                        if (statusString != null) {
                            CacheItem.CacheState state = CacheItem.CacheState.valueOf(statusString);
                            showCacheState(state);
                            updateOptionsMenu();
                        }
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PROGRESS with a known total shows "x of y" text and fills the progress bar with both
            // byte counts converted by TimeFormatter.formatBytes; the bar disappears once
            // converted progress reaches max. A total of 0 means unknown size, so only the
            // downloaded amount is shown and the bar is left alone.
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileName())) {
                        long progressBytes = intent.getLongExtra(
                                "com.mivorio.dev805483.app912635.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra(
                                "com.mivorio.dev805483.app912635.extra.TOTAL_BYTES", 0);
                        if (totalBytes > 0) {
                            setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes,
                                    context.getString(R.string.downloading_x_of_y_bytesize)));
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                int progress = TimeFormatter.formatBytes(progressBytes);
                                int max = TimeFormatter.formatBytes(totalBytes);
                                downloadProgress.setMax(max);
                                downloadProgress.setProgress(progress);
                                downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusText(TimeFormatter.formatProgress(context, progressBytes,
                                    context.getString(R.string.downloading_x_bytesize)));

                        }
                        updateOptionsMenu();
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileName())) {
                        // Cancellation and failure both hide the progress bar so a stale partial
                        // bar does not remain.
                        showCacheState(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateOptionsMenu();
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileName())) {
                        String message = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, message));
                        } else {
                            showCacheState(CacheItem.CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        updateOptionsMenu();
                    }
                }
            }
        }
    }

    private void refreshPlayback() {
        // Unlike getSeekBar this always looks the seek bar up again; all work below needs both the
        // seek bar and a bound audio service.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean seekBarIsForThisTrack =
                    ((playlist != null) && playlist.matches(audioService.getPlaylist()) &&
                            (audioService.currentTrackIndex == trackIndex));
            // When the service plays this track and knows the duration, the seek bar uses the
            // service's duration and position and the updater starts if playing; otherwise the
            // saved cache position is shown, or 0.
            if (audioService.isDurationKnown() && seekBarIsForThisTrack) {
                seekBar.setMax(audioService.getDuration());
                final int seekPos = audioService.getPosition();
                if (seekPos > 0) {
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                final int total = audioService.getDuration();
                setTotalTimeText(total > 0 ? TimeFormatter.formatTime(total) : "0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekBarUpdater, 1000L);
                }
            } else {
                AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
                if (cacheService != null && item != null) {
                    // If we have a previously saved position, show that, or else clear the position
                    int previousProgress = cacheService.getProgress(item.fileName);
                    if (previousProgress > 0) {
                        seekBar.setProgress(previousProgress);
                        setCurrentTimeText(TimeFormatter.formatTime(previousProgress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // User drags seek the service only when it holds this track, but the time text and
            // saved progress are updated whenever the service is bound, so a position chosen
            // before playing is kept.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if ((playlist != null) && playlist.matches(audioService.getPlaylist()) &&
                                    (audioService.currentTrackIndex == trackIndex)) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.formatTime(progress));
                            if (cacheService != null) {
                                cacheService.setProgress2(getCurrentFileName(), progress);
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
            // Pause is shown only while the service is playing this very track.
            updatePlayPauseButtons((!audioService.isPlaying() || !seekBarIsForThisTrack) ? false : true);
        }
    }

    /**
     * Exactly one of the two buttons is visible, and the container's click does what the visible
     * button does.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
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
     * Resets the seek bar to the start and the current time text to 0:00.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True when the service holds a matching playlist and its current index is the shown track;
     * this also guarantees audioService is non-null.
     */
    private boolean isCurrentPlaying() {
        return (audioService != null) && (playlist != null)
                && playlist.matches(audioService.getPlaylist())
                && (audioService.currentTrackIndex == trackIndex);
    }

    private void loadTrack(int index) {
        // Without a playlist, or when getItem returns null for the index, nothing changes and
        // trackIndex keeps its old value.
        if (playlist == null) return;
        String title = null;
        String detail = null;
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            trackIndex = index;
            title = item.title;
            detail = item.description;
            String dateString = "";
            // A parsable date is shown relative to now with abbreviated units and months; a date
            // DateParser cannot read is shown as the raw string.
            if (item.date != null && item.date.length() > 0) {
                Date date = DateParser.parse(item.date);
                Date nowDate = new Date();
                if (date != null) {
                    CharSequence dateText = DateUtils.getRelativeTimeSpanString(date.getTime(),
                            nowDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
                            DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                    dateString = dateText.toString();
                } else {
                    dateString = item.date;
                }
            }

            TextView view;
            view = (TextView) findViewById(R.id.title_text);
            if (view != null) {
                view.setText(title);
            }
            view = (TextView) findViewById(R.id.track_text);
            // The index is shown one-based: trackIndex 0 in a list of 12 passes 1 and 12 to the
            // x_of_y string.
            if (trackIndex != -1 && playlist != null) {
                String indexText = getString(R.string.x_of_y, trackIndex + 1,
                        playlist.getSize());
                if (view != null) {
                    view.setText(indexText);
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }
            view = (TextView) findViewById(R.id.date_text);
            if (dateString != null && dateString.length() > 0) {
                if (view != null) {
                    view.setText(dateString);
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }
            // A missing description is replaced by the no_description text.
            if (detail == null) detail = getString(R.string.no_description);
            view = (TextView) findViewById(R.id.description_text);
            if (detail != null && view != null) {
                view.setText(detail);
            }

            String artist = "";
            view = (TextView) findViewById(R.id.artist_heading);
            View lineView = findViewById(R.id.artist_line);
            TextView artistText = (TextView) findViewById(R.id.artist_text);
            if (artist.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(artist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            // The cache status is shown, the download bar is hidden unless this file is
            // downloading, and the saved position is placed on the seek bar.
            updateCacheStatus(item.fileName);

            if (getCacheStatus(item.fileName) != CacheItem.CacheState.DOWNLOADING) {
                hideDownloadProgress();
            }

            updateCacheProgress(item.fileName);

            // A known duration sets the total time and a millisecond seek bar maximum, e.g. 1800
            // seconds gives max 1800000; refreshPlayback later uses the service's duration.
            if (item.durationSeconds > 0) {
                setTotalTimeText(TimeFormatter.formatDuration(item.durationSeconds));
                // Initial max value until the player reports the real duration
                if (getSeekBar() != null) {
                    seekBar.setMax(item.durationSeconds * 1000);
                }
            }

            // Menu items and play state are brought in line with the new track before the view
            // event is logged.
            updateGotoCurrentTrackItem();
            updateOptionsMenu();
            updateFromService();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast (" + AppUtils.getSourceName(this, sourceId) + ")", "Show Track", title);
        }
    }

    private void updateFromService() {
        // Same state handling as the STATE_CHANGED broadcast, but reads the state directly from
        // the service; when the service is on another track the Play button shows and blinking
        // stops.
        if (audioService != null) {
            boolean sameTrack = isCurrentPlaying();
            boolean buttonIsPlaying = audioService.isPlaying() && sameTrack;
            updatePlayPauseButtons(buttonIsPlaying);
            if (!sameTrack) {
                stopBlink();
                return;
            }
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing) {
                String fileName = getCurrentFileName();
                refreshPlayback();
                stopBlink();
                CacheItem.CacheState newState = CacheItem.CacheState.PLAYING;
                showCacheState(resolveCacheStatus(fileName, newState));
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlink();
                showCacheState(CacheItem.CacheState.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                String fileName = getCurrentFileName();
                resetSeekBar();
                stopBlink();
                CacheItem.CacheState newState = CacheItem.CacheState.STOPPED;
                showCacheState(resolveCacheStatus(fileName, newState));
            } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (item.isRemote() &&
                                !(cacheService != null && cacheService.hasCachedFile(item.fileName))) {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * The text view is looked up once and then reused; nothing happens if the layout lacks it.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Shows the saved position of a file, or 0:00 when none is saved; does nothing while the cache
     * service is unbound.
     */
    private void updateCacheProgress(String fileName) {
        if (cacheService != null) {
            int previousProgress = cacheService.getProgress(fileName);
            if (previousProgress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(previousProgress);
                    setCurrentTimeText(TimeFormatter.formatTime(previousProgress));
                }
            } else if (getSeekBar() != null) {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
        }
    }

    /**
     * Visible when the service is bound, a track is shown, the service holds this playlist and the
     * shown track is not the playlist's current one; the menu is rebuilt only when visibility
     * actually changes.
     */
    private void updateGotoCurrentTrackItem() {
        if (gotoCurrentTrackItem != null) {
            boolean newVisible;
            boolean oldVisible = gotoCurrentTrackItem.isVisible();
            newVisible = audioService != null && trackIndex != -1 && isPlaylistActive() &&
                    !isCurrentTrack();
            if (oldVisible != newVisible) {
                gotoCurrentTrackItem.setVisible(newVisible);
                // Rebuild the options menu so the change shows
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Compares against the playlist's own current index, not the service's track index.
     */
    private boolean isCurrentTrack() {
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * True when the audio service is bound and holds a playlist matching ours, whatever track it
     * is on.
     */
    private boolean isPlaylistActive() {
        return (audioService != null) && (playlist != null) &&
                playlist.matches(audioService.getPlaylist());
    }

    private void showCacheState(CacheItem.CacheState state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY clear the status text; every other state shows its own text.
            if (state != CacheItem.CacheState.STOPPED && state != CacheItem.CacheState.READY) {
                statusText.setText(state.getText(this));
            } else {
                statusText.setText("");
            }
        }
    }

    private void setStatusText(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Looks up the download bar lazily and hides it if present.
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
     * Starts alternating the current time text's visibility through the blinker runnable.
     */
    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlink() {
        // After stopping, the time text is forced visible so a stop during an invisible phase does
        // not leave it hidden.
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Skips ids already in the menu, so no id appears twice.
     */
    private static void addMenuItem(ContextMenu menu, int id, int nameId) {
        // Only add the item if the menu doesn't have it yet
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, nameId);
        }
    }

    /**
     * Each tick flips the current time text between visible and invisible while the blinker runs.
     */
    private final BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The cache state wins over the given default: a file with DOWNLOADED shows DOWNLOADED even
     * when playback just started, and NONE, which is also returned when the cache service is
     * unbound, falls back to the default.
     */
    private CacheItem.CacheState resolveCacheStatus(String fileName, CacheItem.CacheState defaultState) {
        CacheItem.CacheState state = (cacheService != null) ?
                cacheService.getStatus(fileName) : CacheItem.CacheState.NONE;
        if (state == CacheItem.CacheState.NONE) {
            // Fall back to the given state when the cache has none
            state = defaultState;
        }
        return state;
    }

    /**
     * Null or empty names never match, so broadcasts without a file are not taken for the shown
     * episode.
     */
    private boolean isCurrentFile(final String fileName) {
        return (fileName != null) && (fileName.length() > 0) && fileName.equals(getCurrentFileName());
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex.
     */
    private String getCurrentFileName() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.fileName;
            }
        }
        return "";
    }

    /**
     * Returns NONE while the cache service is unbound.
     */
    private CacheItem.CacheState getCacheStatus(String fileName) {
        if (cacheService != null) {
            return cacheService.getStatus(fileName);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * False while unbound; otherwise any state except queued, downloading, downloaded and playing
     * allows a download, so PAUSED or CANCELLED files can be downloaded.
     */
    private boolean isDownloadable(String fileName) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState state = cacheService.getStatus(fileName);
        return state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING &&
                state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
    }

    /**
     * Unlike isQueuedOrDownloading, a file that is only queued counts as false here.
     */
    private boolean isDownloading(String fileName) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState state = cacheService.getStatus(fileName);
        return state == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * False while unbound; true for a file waiting in the queue or being downloaded.
     */
    private boolean isQueuedOrDownloading(String fileName) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState state = cacheService.getStatus(fileName);
        return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Does nothing for an index the playlist rejects. Otherwise the service takes our playlist,
     * player type 2 and resume-on-prepare before the PLAY intent is sent.
     */
    private void play(PlayerType playerType) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setResumeOnPrepare(true);
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            // Local files and live streams play directly; otherwise play from the cache, stream or
            // download
            if (item.isLocal() || item.isExternal() || item.isRemoteOnly()) {
                // Each PLAY intent carries the track index, player type 2 and the seek bar
                // position, which is also stored as the file's progress so playback starts where
                // the bar shows.
                Intent playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
                int progress = getSeekProgress();
                playIntent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", progress);
                if (cacheService != null) {
                    cacheService.setProgress2(item.fileName, progress);
                }
                showCacheState(CacheItem.CacheState.PLAYING);
                startAudioService(playIntent);
            } else if (item.isRemoteOnly() || !item.isRemote()) {
                // Ignore play command, since we can't access the file.
            } else {
                // If cached, play from the cache; otherwise stream or download, depending on playerType.
                if (cacheService != null) {
                    // A cached copy plays from the cache; STREAMING is shown instead when the
                    // service is already streaming this same file.
                    if (cacheService.hasCachedFile(item.fileName)) {
                        Intent playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
                        int progress = getSeekProgress();
                        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", progress);
                        cacheService.setProgress2(item.fileName, progress);
                        CacheItem.CacheState newState = CacheItem.CacheState.PLAYING;
                        boolean isPlayingSameAndCached = (audioService != null) &&
                                isCurrentFile(audioService.getCurrentItem().fileName) &&
                                audioService.isPlayingStream();
                        if (isPlayingSameAndCached) {
                            newState = CacheItem.CacheState.STREAMING;
                        }
                        showCacheState(newState);
                        startAudioService(playIntent);
                    } else if (playerType == PlayerType.STREAM) {
                        // Start up the service and let it stream from the URL
                        Intent playIntent = new Intent("com.mivorio.dev805483.app912635.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.PLAYER_TYPE", 2);
                        int progress = getSeekProgress();
                        playIntent.putExtra("com.mivorio.dev805483.app912635.extra.SEEK_TO", progress);
                        cacheService.setProgress2(item.fileName, progress);
                        CacheItem.CacheState newState = CacheItem.CacheState.STREAMING;
                        // If the current item already plays locally, show it as playing on this track
                        boolean isPlayingSameAndCached = (audioService != null) &&
                                isCurrentFile(audioService.getCurrentItem().fileName) &&
                                audioService.isPlayingLocal();
                        // PLAYING is shown instead of STREAMING when the service already plays
                        // this same file from a local copy.
                        if (isPlayingSameAndCached) {
                            newState = CacheItem.CacheState.PLAYING;
                        }
                        showCacheState(newState);
                        startAudioService(playIntent);
                    } else {
                        // Start the download unless it is already queued, running or done
                        if (isDownloadable(item.fileName)) {
                            String downloadUrl = item.fileName;
                            if (downloadUrl != null && downloadUrl.length() > 0) {
                                if (NetworkState.isStorageAvailable()) {
                                    // The position is saved before the download starts; a download
                                    // request that returns false or missing storage each produce a
                                    // toast.
                                    cacheService.setProgress2(item.fileName, getSeekProgress());
                                    if (!cacheService.download(downloadUrl, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download,
                                                Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                } else {
                    // Without the cache service a remote episode cannot be played, so only a toast
                    // appears.
                    Toast.makeText(this, R.string.error_unable_to_access_cache,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void startAudioService(Intent intent) {
        // The service is started and then bound if not connected, so onServiceConnected refreshes
        // the view; when already connected the view is refreshed at once.
        startService(intent);
        if (!audioServiceConnected) {
            audioBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlayback();
        }
    }

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Plays using the preferred mode from settings and logs a play event.
            play(playMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1626919756_c1a6b22bb7");
       }
    }

    final
    class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Pausing is delegated to pausePlayback, which acts only on the shown track.
            pausePlayback();
        }
    }

    private void pausePlayback() {
        // Only the track the service is playing from this playlist can be paused; the cache
        // records PAUSED for it before the PAUSE intent goes out.
        if (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()) &&
                (audioService.currentTrackIndex == trackIndex)) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentFileName(), CacheItem.CacheState.PAUSED);
            }
            Intent intent = new Intent("com.mivorio.dev805483.app912635.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Returns 0 when the layout has no seek bar.
     */
    private int getSeekProgress() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Shows the cache status of a file; nothing changes while the cache service is unbound.
     */
    private void updateCacheStatus(String filename) {
        if (cacheService != null) {
            showCacheState(cacheService.getStatus(filename));
        }
    }

    private void updateOptionsMenu() {
        // Each item's visibility is changed only when it differs from the new value, and the menu
        // is rebuilt only if something changed; here Cancel is visible only while the file is
        // actually downloading.
        boolean menuInvalidated = false;

        if (cacheService == null || playlist == null) {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                menuInvalidated = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                menuInvalidated = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                menuInvalidated = true;
            }
        } else {
            String fileName = getCurrentFileName();
            AudioItem item = playlist.getItem(trackIndex);
            boolean streamable = (item != null) && item.isRemote() && !cacheService.hasCachedFile(fileName);
            if (downloadItem != null) {
                boolean canDownloadItem = downloadItem.isVisible();
                boolean newVisibility = streamable && isDownloadable(fileName);
                if (canDownloadItem != newVisibility) {
                    downloadItem.setVisible(newVisibility);
                    menuInvalidated = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean canCancelDownloadItem = cancelDownloadItem.isVisible();
                boolean newVisibility = streamable && isDownloading(fileName);
                if (canCancelDownloadItem != newVisibility) {
                    cancelDownloadItem.setVisible(newVisibility);
                    menuInvalidated = true;
                }
            }
            if (deleteItem != null) {
                boolean canDeleteItem = deleteItem.isVisible();
                boolean newVisibility = cacheService.hasCachedFile(getCurrentFileName());
                if (canDeleteItem != newVisibility) {
                    deleteItem.setVisible(newVisibility);
                    menuInvalidated = true;
                }
            }
        }
        if (menuInvalidated) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Ids for the nine context menu items, matched in onContextItemSelected; any other id is
     * handed to the base class.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE = 19;
}
