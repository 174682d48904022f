/*
 * Runs one MediaPlayer for whichever playlist a screen last handed over, and reports everything it
 * does through local broadcasts and a notification. Commands arrive in onStartCommand, are sorted
 * by handlePlay and end in play, which picks the data source and prepares the player
 * asynchronously; onPrepared starts it, and onCompletion and skip move the playlist's cursor and
 * call play again. setState is the one point that updates the mirrored state fields, the
 * playlist's state, the cache status of podcast tracks, the position ticker and the notification.
 * A PLAY for a playlist the service does not hold stays parked until setPlaylist or a manager's
 * hook delivers a playlist with that id; the hooks post onto mainHandler first.
 */
package com.mivorio.dev805483.app912635;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a Playlist with MediaPlayer. It is started and bound by every player screen: onBind gives
 * a ServiceBinder, the screens hand it their playlist with setPlaylist and send the PLAY, PAUSE,
 * STOP, NEXT and PREVIOUS actions (the action getters give their names). Asset tracks are opened
 * from the playlist's asset folder, a remote track AudioCacheService keeps offline plays from its
 * file, other remote tracks and live streams play from their URL. It reports to the screens with
 * local broadcasts (STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED,
 * ERROR) and shows a notification while a track is loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; position and duration are read only in
     * Playing and Paused.
     */
    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    /**
     * onStartCommand compares the incoming action exactly with these; any other action is ignored.
     */
    public static final String ACTION_START = "com.mivorio.dev805483.app912635.audio.action.START";
    public static final String ACTION_PLAY = "com.mivorio.dev805483.app912635.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.mivorio.dev805483.app912635.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.mivorio.dev805483.app912635.audio.action.STOP";
    public static final String ACTION_NEXT = "com.mivorio.dev805483.app912635.audio.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.mivorio.dev805483.app912635.audio.action.PREVIOUS";

    public static final String EXTRA_TRACK_INDEX = "com.mivorio.dev805483.app912635.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev805483.app912635.extra.PLAYER_TYPE";
    public static final String EXTRA_SEEK_TO = "com.mivorio.dev805483.app912635.extra.SEEK_TO";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.extra.PLAYLIST_ID";
    public static final String EXTRA_URI = "com.mivorio.dev805483.app912635.extra.FROM_URI";
    public static final String EXTRA_TITLE = "com.mivorio.dev805483.app912635.extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev805483.app912635.extra.PLAYLIST_LOAD_INTENT";
    /**
     * Carries PlaybackState.name(), so a receiver turns it back with PlaybackState.valueOf.
     */
    public static final String EXTRA_STATE = "com.mivorio.dev805483.app912635.extra.STATE";
    public static final String EXTRA_CURRENT_ITEM = "com.mivorio.dev805483.app912635.extra.CURRENT_ITEM";
    /**
     * In ms, -1 when no track is loaded.
     */
    public static final String EXTRA_SEEK_POSITION = "com.mivorio.dev805483.app912635.extra.SEEK_POSITION";
    public static final String EXTRA_FILE = "com.mivorio.dev805483.app912635.extra.FILE";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev805483.app912635.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE";

    /**
     * Sent through LocalBroadcastManager, so only receivers inside this app get them.
     */
    public static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev805483.app912635.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev805483.app912635.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev805483.app912635.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev805483.app912635.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev805483.app912635.broadcast.ERROR";

    /**
     * Created in onCreate on API 26 and up, before any notification uses it.
     */
    public static final String NOTIFICATION_CHANNEL = "audio_playback";
    /**
     * One id for both the foreground notification and the plain one shown while paused, so each
     * replaces the other and one cancel removes either.
     */
    public static final int NOTIFICATION_ID = 1;
    /** How often POSITION_CHANGED is sent while playing. */
    public static final long POSITION_INTERVAL = 1000;

    /** The running service, for the playlist managers' hooks; null when none runs. */
    private static AudioService instance;
    /**
     * Static and bound to the main looper, so the static hooks, called on worker threads, can post
     * onto it; the position ticker runs on it too.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    // The playback state, readable under each field name the screens use.
    public PlaybackState state = PlaybackState.Stopped;
    /**
     * Only setState writes these three, always together.
     */
    public PlaybackState playbackState = PlaybackState.Stopped;
    public PlaybackState currentState = PlaybackState.Stopped;

    // The playlist index of the current track (-1 for none), readable under each field name.
    public int currentTrackIndex = -1;
    /**
     * Only setIndex writes these, from play; they keep the last track's index after a stop or a
     * failure.
     */
    public int trackIndex = -1;
    public int currentIndex = -1;
    public int playingIndex = -1;
    public int audioPlaylistIndex = -1;

    /** 0 from the audio screens, 2 from the podcast screens; sent back with STATE_CHANGED. */
    public int playerType;
    public int requestedPlayerType;
    public int playerTypeId;

    /**
     * A start waiting for its playlist: the PLAY request of a playlist the service does not hold
     * (download-then-play) plays startIndex, at startPosition ms, when a playlist with
     * pendingPlaylistId arrives. The screens clear it on every hand-over (startIndex = 0 and
     * setAutoPlay(false) or one of its other names), so installing a playlist never starts
     * playback on its own.
     */
    public int startIndex;
    /**
     * In ms and passed on as play's seekTo, so -1 or 0 starts the track at its beginning.
     */
    public int startPosition;
    /**
     * True only while a parked start waits; an ordinary PLAY, stop() and playPending all clear it.
     */
    private boolean autoPlay;
    /**
     * Only playPending clears it, so after a plain PLAY has cleared autoPlay, setAutoPlay(true)
     * can still re-arm the start.
     */
    private String pendingPlaylistId;
    /**
     * Shown as the now-playing text while the start waits.
     */
    private String pendingTitle;

    // Further hand-over values the screens reset with startIndex; the service keeps no state in them.
    public int pendingIndex;
    public int retryCount;
    public int resumePosition;
    public int errorCount;
    public int queueIndex;
    public int queuePosition;
    public int lastPosition;
    public int adCount;
    public int autoPlayMode;
    public int startOffset;
    public int instanceMode;
    public int nextIndex;
    public int playlistOffset;
    public int pendingSeekPosition;
    public int playlistIndex;

    /**
     * Held by reference: play moves its cursor and setState writes its state fields, so the screen
     * that handed it over sees both.
     */
    private Playlist playlist;
    /**
     * Set by play and never cleared, so after a stop or a failure it still names the last track
     * for getCurrentItem, syncCursor and the is... queries below.
     */
    private AudioItem currentItem;
    /**
     * Null except between play and releasePlayer; every track gets a new instance.
     */
    private MediaPlayer player;
    /**
     * True only when play set the data source from the uri of a REMOTE or LIVE_STREAM item; false
     * for assets, files and offline copies.
     */
    private boolean streaming;
    private boolean fromCache;
    /**
     * The ms to seek to in onPrepared; only a value above 0 seeks, and it goes back to -1 once
     * used.
     */
    private int seekOnPrepare = -1;
    /**
     * True after startForeground, so stopForeground is called only while the service is in the
     * foreground.
     */
    private boolean foreground;

    /** The cache the screens fill; asked for the offline copy of remote tracks. */
    private AudioCacheService cacheService;
    /**
     * What bindService returned; onDestroy unbinds only when this is true.
     */
    private boolean cacheBound;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Only a LocalBinder yields the cache. Until this runs cacheService is null, so a
            // track played before the bind completes ignores offline copies and setState skips the
            // cache status.
            cacheService = binder instanceof LocalBinder ? (AudioCacheService) ((LocalBinder) binder).serviceRef.get() : null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // From here on getOfflinePath gives null, so remote tracks play from their URL.
            cacheService = null;
        }
    };

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // Reposts itself only while Playing, so leaving that state ends the loop at the next
            // check; setState and releasePlayer also remove it outright.
            if (state == PlaybackState.Playing) {
                sendPosition();
                mainHandler.postDelayed(this, POSITION_INTERVAL);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so getOfflineFilePath and the managers' hooks find this service from here on.
        instance = this;
        // BIND_AUTO_CREATE brings the cache service up if it is not running; the connection
        // arrives later through cacheConnection.
        cacheBound = bindService(new Intent("com.mivorio.dev805483.app912635.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Notification channels exist only from API 26; IMPORTANCE_LOW keeps the playback
        // notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // The ticker, the player and the notification go first, then the cache binding, so nothing
        // still running calls into a cache that is gone.
        mainHandler.removeCallbacks(positionUpdater);
        releasePlayer();
        removeNotification();
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Cleared only if it still points here, so a newer instance already created is kept.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets its own ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A redelivery with a null intent, or an intent without an action, does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            // START_NOT_STICKY throughout: if the system kills the service it is not recreated to
            // receive a command again.
            return START_NOT_STICKY;
        }
        // The player type is kept from earlier commands unless this one carries it, so a PAUSE
        // from the notification keeps the screen's type.
        if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        switch (action) {
            case ACTION_PLAY:
                handlePlay(intent);
                break;
            case ACTION_PAUSE:
                pause();
                break;
            case ACTION_STOP:
                stop();
                break;
            case ACTION_NEXT:
                skip(true);
                break;
            case ACTION_PREVIOUS:
                skip(false);
                break;
            case ACTION_START:
                // START with a track index plays that track (the play controls of some screens);
                // without one it only brings the service up.
                if (intent.hasExtra(EXTRA_TRACK_INDEX)) {
                    handlePlay(intent);
                }
                break;
            default:
                break;
        }
        return START_NOT_STICKY;
    }

    private void handlePlay(Intent intent) {
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // The request is parked only when the id names another playlist than the one held; the
        // same id falls through and plays at once.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // The playlist of a download-then-play request: loaded by its manager, which hands
            // it over through onPlaylistLoaded.
            pendingPlaylistId = playlistId;
            pendingTitle = intent.getStringExtra(EXTRA_TITLE);
            // E.g. the service holds playlist A and the intent brings id B, TRACK_INDEX 3 and
            // SEEK_TO 5000: startIndex becomes 3 and startPosition 5000, and track 3 of B plays
            // from 5 s once B arrives and B.isValidIndex(3) holds.
            startIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
            startPosition = seekTo;
            autoPlay = true;
            if (pendingTitle != null) {
                sendNowPlayingText(pendingTitle);
            }
            PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (load != null) {
                try {
                    // Asks the playlist's manager to load it; if the PendingIntent was cancelled,
                    // the error names the waiting title, or the id when the intent had none.
                    // Without a load intent the start just waits for a screen's setPlaylist.
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    sendError(getString(R.string.error_track_unavailable, pendingTitle != null ? pendingTitle : playlistId));
                }
            }
            return;
        }
        // Any ordinary PLAY drops a parked start, so a playlist loaded later does not replace what
        // the user chose.
        autoPlay = false;
        // Without a playlist there is nothing to index, so the request is dropped without a
        // broadcast.
        if (playlist == null) {
            return;
        }
        // Without TRACK_INDEX (the notification's play) the loaded track goes on, else the
        // playlist's current track, else the first.
        int index = state != PlaybackState.Stopped && currentTrackIndex >= 0 ? currentTrackIndex
                : playlist.getCurrentIndex() >= 0 ? playlist.getCurrentIndex() : 0;
        // E.g. while track 4 plays, a notification PLAY keeps 4; when stopped with the playlist's
        // cursor at -1 it starts at 0; a TRACK_INDEX extra of 2 overrides either choice.
        index = intent.getIntExtra(EXTRA_TRACK_INDEX, index);
        // A finished download-then-play names its url instead: that track plays, if held.
        String uri = intent.getStringExtra(EXTRA_URI);
        // The assignment inside the condition takes index from the url; a url the playlist does
        // not hold ends the request, and when TRACK_INDEX is present the url is not looked at.
        if (uri != null && !intent.hasExtra(EXTRA_TRACK_INDEX) && (index = playlist.indexOfUri(uri)) < 0) {
            return;
        }
        // Preparing also counts as loaded here, so a repeated PLAY for a track still preparing
        // does not restart it; its seekTo does nothing then, because hasTrack is false.
        if (player != null && index == currentTrackIndex && AudioItem.areSame(playlist.getItem(index), currentItem)
                && state != PlaybackState.Stopped) {
            // The loaded track: a paused one resumes, a playing one goes on.
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        play(index, seekTo);
    }

    /** Loads and starts track index of the playlist, at seekTo ms when that is above 0. */
    private void play(int index, int seekTo) {
        // An index the playlist rejects stops everything, the service included, through stop().
        if (playlist == null || !playlist.isValidIndex(index)) {
            stop();
            return;
        }
        AudioItem item = playlist.getItem(index);
        // Releasing first clears the old player's listeners, so no late completion or error from
        // it reaches the new track.
        releasePlayer();
        // The playlist's cursor and the mirrored index fields move together, before any broadcast.
        playlist.setCurrentIndex(index);
        setIndex(index);
        currentItem = item;
        seekOnPrepare = seekTo;
        streaming = false;
        fromCache = false;

        // Screens learn the new index and title before preparing starts, so their rows update even
        // if the track then fails.
        sendTrackChanged(index);
        sendNowPlayingText(getNowPlayingText());

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Source order: an offline copy of a REMOTE track first, then an asset inside the
            // playlist's folder, else the uri itself, which covers files, remote tracks without a
            // copy and live streams.
            String offline = item.isDownloadable() ? getOfflinePath(item.uri) : null;
            if (offline != null) {
                fromCache = true;
                player.setDataSource(offline);
            } else if (item.isAsset()) {
                String folder = playlist.folder;
                // E.g. folder "music" and uri "a.mp3" open "music/a.mp3"; without a folder the uri
                // is opened as it stands.
                String path = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // Closed in finally whether or not setDataSource succeeded; once setDataSource
                    // has returned, the player no longer needs the caller's descriptor.
                    fd.close();
                }
            } else {
                // streaming is true here only for REMOTE and LIVE_STREAM; a FILE track plays from
                // its path with streaming false.
                streaming = item.isRemote();
                player.setDataSource(item.uri);
            }
            // In Preparing, setState broadcasts the state but writes no cache status and shows no
            // notification.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A missing asset or a bad path (IOException) and runtime errors such as
            // IllegalStateException all end in failed().
            failed();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A callback from a player that has since been replaced is ignored.
        if (mp != player) {
            return;
        }
        // Only positions above 0 seek; -1 (none) and 0 both start from the beginning.
        if (seekOnPrepare > 0) {
            mp.seekTo(seekOnPrepare);
        }
        seekOnPrepare = -1;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A completion from a replaced player, or one arriving with no playlist, is ignored.
        if (mp != player || playlist == null) {
            return;
        }
        // The playlist moves on in its play order (its shuffled order under SHUFFLE): ONE_TRACK
        // keeps the track, and past the last track only ALL_TRACKS starts over.
        syncCursor();
        // When next gives false, playback ends and stop() also stops the service.
        if (playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex(), -1);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion and advance the playlist.
        if (mp == player) {
            failed();
        }
        return true;
    }

    private void failed() {
        // Unlike stop(), failed leaves the service running and a parked start untouched, so a
        // screen can send another PLAY.
        String title = currentItem != null ? currentItem.title : "";
        releasePlayer();
        setState(PlaybackState.Stopped);
        removeNotification();
        sendError(getString(R.string.error_playing_track, title));
    }

    /** Next (forward) or previous track on the user's request, in the playlist's play order. */
    private void skip(boolean forward) {
        if (playlist == null) {
            return;
        }
        syncCursor();
        // previous() and next(MANUAL) move the playlist's cursor; when they give false the current
        // track goes on unchanged.
        if (forward ? playlist.next(Playlist.AdvanceReason.MANUAL) : playlist.previous()) {
            play(playlist.getCurrentIndex(), -1);
        }
    }

    /** Puts the playlist's cursor on the current track, which a screen may have moved. */
    private void syncCursor() {
        // E.g. after setPlaylist installed a rebuilt playlist in which the playing track moved
        // from 5 to 4, the item at 5 no longer matches, indexOf finds 4, and next() counts from 4.
        // If the item is gone, the cursor stays where the screen put it.
        int index = currentTrackIndex;
        if (!AudioItem.areSame(playlist.getItem(index), currentItem)) {
            index = playlist.indexOf(currentItem);
        }
        if (index >= 0) {
            playlist.setCurrentIndex(index);
        }
    }

    private void pause() {
        // Only a playing track pauses; a PAUSE during Preparing is dropped.
        if (player != null && state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        if (player != null && state == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void stop() {
        // Also clears a parked start, so a STOP cannot be followed by a late auto-play.
        autoPlay = false;
        releasePlayer();
        setState(PlaybackState.Stopped);
        removeNotification();
        // stopSelf ends the started state only; the service lives on while screens are still bound
        // to it.
        stopSelf();
    }

    private void releasePlayer() {
        mainHandler.removeCallbacks(positionUpdater);
        if (player != null) {
            // The listeners are cleared first, so the released player reports nothing more.
            player.setOnPreparedListener(null);
            player.setOnCompletionListener(null);
            player.setOnErrorListener(null);
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        playbackState = newState;
        currentState = newState;
        // The playlist the screen handed over is the one its rows show: keep its state current.
        if (playlist != null) {
            playlist.playbackState = newState;
            playlist.playerState = newState;
            playlist.state = newState;
        }
        // A podcast screen's track (player type 2) keeps its play state in the cache, where the
        // episode screens read it back.
        if (playerType == 2 && cacheService != null && currentItem != null && newState != PlaybackState.Preparing) {
            // Playing maps to STREAMING when the source is a URL and to PLAYING for local or
            // cached playback, Paused maps to PAUSED and Stopped to STOPPED.
            cacheService.setStatus(currentItem.uri, newState == PlaybackState.Playing
                    ? (streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING)
                    : newState == PlaybackState.Paused ? CacheItem.CacheState.PAUSED : CacheItem.CacheState.STOPPED);
        }
        // The item travels as a Parcelable; after a failure it is still the last track.
        Intent intent = broadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        if (currentItem != null) {
            intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        }
        send(intent);
        // The old ticker is removed before posting, so repeated Playing states never run two
        // loops; Paused sends one final position instead, so screens show where it stopped.
        if (newState == PlaybackState.Playing) {
            mainHandler.removeCallbacks(positionUpdater);
            mainHandler.post(positionUpdater);
        } else if (newState == PlaybackState.Paused) {
            sendPosition();
        }
        // Stopped shows nothing here; stop() and failed() remove the notification themselves.
        if (newState == PlaybackState.Playing || newState == PlaybackState.Paused) {
            showNotification();
        }
    }

    private void setIndex(int index) {
        currentTrackIndex = index;
        trackIndex = index;
        currentIndex = index;
        playingIndex = index;
        audioPlaylistIndex = index;
    }

    // Notification

    private void showNotification() {
        if (currentItem == null) {
            return;
        }
        boolean playing = state == PlaybackState.Playing;
        // FLAG_IMMUTABLE exists only from API 23, hence the check; FLAG_UPDATE_CURRENT refreshes
        // the extras of an earlier PendingIntent with the same action.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        // The button toggles: PAUSE while playing, PLAY while paused, which handlePlay treats as
        // resuming the loaded track.
        Intent toggle = new Intent(playing ? ACTION_PAUSE : ACTION_PLAY, null, this, AudioService.class);
        PendingIntent toggleIntent = PendingIntent.getService(this, 0, toggle, flags);

        // Ongoing only while playing, so a paused notification can be swiped away.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(getNowPlayingText())
                .setOngoing(playing)
                .setOnlyAlertOnce(true)
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        getString(playing ? R.string.audio_service_pause : R.string.audio_service_play), toggleIntent);
        Intent open = getScreenIntent();
        if (open != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, flags));
        }
        Notification notification = builder.build();
        // While playing the service runs in the foreground; on pause it leaves the foreground but
        // keeps the notification (stopForeground(false)) and reposts it with the play button.
        if (playing) {
            startForeground(NOTIFICATION_ID, notification);
            foreground = true;
        } else {
            if (foreground) {
                stopForeground(false);
                foreground = false;
            }
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
        }
    }

    /** Opens the playlist's own screen on the current track; null when it names no class. */
    private Intent getScreenIntent() {
        String className = playlist != null ? playlist.ownerClassName : null;
        if (className == null || className.length() == 0) {
            return null;
        }
        try {
            // The owning screen is loaded by its stored class name; an unknown name gives no
            // content intent rather than an error.
            Intent intent = new Intent(this, Class.forName(className));
            // The screens play AutoPlayTrack on connecting; -1 asks for none, so a paused track's
            // screen reopens without playing it.
            intent.putExtra("AutoPlayTrack", state != PlaybackState.Paused ? currentTrackIndex : -1);
            // An episode screen shows the track it is given.
            intent.putExtra("TRACK_INDEX", currentTrackIndex);
            intent.putExtra("fromNotification", true);
            // NEW_TASK is needed to start an activity from outside an activity; SINGLE_TOP hands
            // the intent to a screen already on top instead of stacking another.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            return intent;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private void removeNotification() {
        if (foreground) {
            // stopForeground(true) removes the foreground notification; the cancel below also
            // removes the one posted with notify while paused.
            stopForeground(true);
            foreground = false;
        }
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }

    // Broadcasts

    private Intent broadcast(String action) {
        Intent intent = new Intent(action);
        // IntentFilter matching requires every category of the intent to be in the filter, so
        // receivers of these broadcasts must list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendPosition() {
        Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
        // Position in ms from getPosition, -1 when no track is loaded; EXTRA_FILE tells a receiver
        // which track the position belongs to.
        intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
        intent.putExtra(EXTRA_FILE, currentItem != null ? currentItem.uri : "");
        send(intent);
    }

    private void sendNowPlayingText(String text) {
        Intent intent = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        send(intent);
    }

    private void sendTrackChanged(int index) {
        Intent intent = broadcast(BROADCAST_TRACK_CHANGED);
        intent.putExtra(EXTRA_TRACK_INDEX, index);
        send(intent);
    }

    private void sendError(String message) {
        Intent intent = broadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(intent);
    }

    // The offline copy of a remote track

    private String getOfflinePath(String uri) {
        // The cache must be bound and report a copy, and the path must point to a regular file;
        // any miss gives null and the track plays from its URL.
        if (cacheService == null || uri == null || !cacheService.hasCachedFile(uri)) {
            return null;
        }
        String path = cacheService.getFilePath(uri);
        return path != null && path.length() > 0 && new File(path).isFile() ? path : null;
    }

    /** The file AudioCacheService keeps for a remote track, asked through the running service; null if none. */
    public static String getOfflineFilePath(String uri) {
        // Read once into a local, since onDestroy may clear instance in the meantime.
        AudioService service = instance;
        return service != null ? service.getOfflinePath(uri) : null;
    }

    // Hooks of the playlist managers (called on their worker threads)

    /**
     * A manager has read or expanded a playlist. A start waiting for a playlist with this id plays
     * now; other playlists are handed over by the screens themselves.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        if (loaded == null) {
            return;
        }
        // Posted so playPending runs on the main thread rather than the manager's worker thread;
        // instance is read when the post runs, so a service destroyed meanwhile is skipped.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null) {
                    service.playPending(loaded);
                }
            }
        });
    }

    /**
     * Every hook name below reaches onPlaylistLoaded; none installs a playlist unless a parked
     * start waits for its id.
     */
    public static void playlistLoaded(Playlist p) { onPlaylistLoaded(p); }
    public static void notifyPlaylistLoaded(Playlist p) { onPlaylistLoaded(p); }
    public static void updatePlaylist(Playlist p) { onPlaylistLoaded(p); }
    public static void applyPlaylist(Playlist p) { onPlaylistLoaded(p); }
    public static void cachePlaylist(Playlist p) { onPlaylistLoaded(p); }
    public static void updateCurrentPlaylist(Playlist p) { onPlaylistLoaded(p); }
    public static void cacheLoadedPlaylist(Playlist p) { onPlaylistLoaded(p); }
    public static void setCurrentPlaylist(Playlist p) { onPlaylistLoaded(p); }

    /** Gets the expanded playlist, whose tracks a start waiting for its id can play. */
    public static void onPlaylistExpanded(Playlist p) { onPlaylistLoaded(p); }
    public static void playlistExpanded(Playlist p) { onPlaylistExpanded(p); }
    public static void notifyPlaylistExpanded(Playlist p) { onPlaylistExpanded(p); }
    public static void replacePlaylist(Playlist p) { onPlaylistExpanded(p); }
    public static void setExpandedPlaylist(Playlist p) { onPlaylistExpanded(p); }
    public static void expandPlaylistItems(Playlist p) { onPlaylistExpanded(p); }
    public static void cacheUnexpandedPlaylist(Playlist p) { onPlaylistExpanded(p); }
    public static void notifyExpanded(Playlist p) { onPlaylistExpanded(p); }
    public static void markExpanded(Playlist p) { onPlaylistExpanded(p); }
    public static void markPlaylistExpanded(Playlist p) { onPlaylistExpanded(p); }

    private void playPending(Playlist p) {
        // All four must hold: a start is parked, the ids match and the waiting index exists in p.
        // A playlist with another id, or one without that index, leaves the start parked.
        if (autoPlay && pendingPlaylistId != null && pendingPlaylistId.equals(p.id) && p.isValidIndex(startIndex)) {
            autoPlay = false;
            pendingPlaylistId = null;
            // Only here does a manager's playlist replace the held one.
            playlist = p;
            play(startIndex, startPosition);
        }
    }

    // Playlist

    public void setPlaylist(Playlist playlist) {
        // The current player keeps playing; syncCursor later finds the current item in the new
        // playlist when the next skip or completion comes.
        this.playlist = playlist;
        if (playlist != null) {
            playPending(playlist);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public Playlist getCurrentPlaylist() { return getPlaylist(); }
    public Playlist currentPlaylist() { return getPlaylist(); }

    /**
     * Writes through to the held playlist, so its next() follows the new mode; with no playlist
     * the call has no effect.
     */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /** The playlist's repeat mode, OFF without a playlist. */
    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.RepeatMode getDefaultRepeatMode() { return getRepeatMode(); }
    public Playlist.RepeatMode defaultRepeat() { return getRepeatMode(); }
    public Playlist.RepeatMode getDefaultRepeat() { return getRepeatMode(); }
    public Playlist.RepeatMode repeatMode() { return getRepeatMode(); }

    /** The playlist's shuffle mode, SEQUENTIAL without a playlist. */
    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.ShuffleMode getDefaultShuffleMode() { return getShuffleMode(); }
    public Playlist.ShuffleMode defaultShuffle() { return getShuffleMode(); }
    public Playlist.ShuffleMode getDefaultShuffle() { return getShuffleMode(); }
    public Playlist.ShuffleMode shuffleMode() { return getShuffleMode(); }
    public Playlist.ShuffleMode getPlaylistMode() { return getShuffleMode(); }

    // State

    public PlaybackState getState() {
        return state;
    }

    public PlaybackState getPlaybackState() { return getState(); }
    public PlaybackState getPlayerState() { return getState(); }
    public PlaybackState playbackState() { return getState(); }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    public boolean isLoading() { return isStopped(); }
    public boolean isStarting() { return isStopped(); }

    /** A track is loaded (playing or paused), so position and duration are known. */
    public boolean hasTrack() {
        // Preparing is excluded because MediaPlayer gives position and duration only after it is
        // prepared.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    public boolean isPrepared() { return hasTrack(); }
    public boolean hasCurrentTrack() { return hasTrack(); }
    public boolean isTrackLoaded() { return hasTrack(); }
    public boolean hasMedia() { return hasTrack(); }
    public boolean isReady() { return hasTrack(); }
    public boolean isActive() { return hasTrack(); }
    public boolean hasNowPlaying() { return hasTrack(); }
    public boolean hasActiveTrack() { return hasTrack(); }
    public boolean isLoaded() { return hasTrack(); }
    public boolean hasTrackLoaded() { return hasTrack(); }
    public boolean hasDuration() { return hasTrack(); }
    public boolean isMediaPlayerPrepared() { return hasTrack(); }
    public boolean isDurationKnown() { return hasTrack(); }
    public boolean isPositionAvailable() { return hasTrack(); }
    public boolean isPositionKnown() { return hasTrack(); }

    // Current track

    /** The current track, or AudioItem.empty() when none was played. */
    public AudioItem getCurrentItem() {
        // Never null, so callers can call isSameAs on the result directly.
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public AudioItem currentItem() { return getCurrentItem(); }
    public AudioItem getPlayingItem() { return getCurrentItem(); }
    public AudioItem getNowPlayingItem() { return getCurrentItem(); }

    /** The current track's title (the waiting track's title while its playlist loads), or "". */
    public String getNowPlayingText() {
        if (currentItem != null && currentItem.title != null) {
            return currentItem.title;
        }
        // Once a plain PLAY has cleared autoPlay, the waiting title is no longer shown.
        return autoPlay && pendingTitle != null ? pendingTitle : "";
    }

    public String getTrackTitle() { return getNowPlayingText(); }
    public String getTitle() { return getNowPlayingText(); }
    public String getNowPlayingTitle() { return getNowPlayingText(); }
    public String getCurrentTitle() { return getNowPlayingText(); }
    public String trackTitle() { return getNowPlayingText(); }
    public String currentTitle() { return getNowPlayingText(); }

    /** Position in ms, -1 when no track is loaded. */
    public int getPosition() {
        // Reads the player directly; while playing, screens also receive it every
        // POSITION_INTERVAL ms through POSITION_CHANGED.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public int getCurrentPosition() { return getPosition(); }
    public int currentPosition() { return getPosition(); }
    public int position() { return getPosition(); }
    public int getSeekPosition() { return getPosition(); }
    public int getCurrentTrackPosition() { return getPosition(); }

    /** Duration in ms, -1 when no track is loaded or a live stream has none. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public int duration() { return getDuration(); }

    public void seekTo(int position) {
        if (hasTrack()) {
            // Sends the new position at once instead of waiting for the next tick; before the
            // track is prepared the request is dropped.
            player.seekTo(position);
            sendPosition();
        }
    }

    /** The current track plays from its URL (a remote track not kept offline, or a live stream). */
    public boolean isStreaming() {
        // currentItem stays set after a stop, so this still answers for the last track played.
        return currentItem != null && streaming;
    }

    public boolean isStreamingSource() { return isStreaming(); }
    public boolean isStreamed() { return isStreaming(); }
    public boolean isStreamingOrBuffering() { return isStreaming(); }
    public boolean isCurrentStreaming() { return isStreaming(); }
    public boolean isPlayingStream() { return isStreaming(); }
    public boolean isStreamingCurrent() { return isStreaming(); }
    public boolean isStreamingActive() { return isStreaming(); }
    public boolean isStreamingItem() { return isStreaming(); }
    public boolean isStreamingPlayback() { return isStreaming(); }

    /** The current track plays from the device (an asset, a file or an offline copy). */
    public boolean isPlayingLocalFile() {
        return currentItem != null && !streaming;
    }

    public boolean isPlayingLocal() { return isPlayingLocalFile(); }
    public boolean isLocalSource() { return isPlayingLocalFile(); }

    /** The current track plays from the file AudioCacheService keeps. */
    public boolean isPlayingFromCache() {
        return currentItem != null && fromCache;
    }

    public boolean isPlayingCachedFile() { return isPlayingFromCache(); }
    public boolean isCached() { return isPlayingFromCache(); }
    public boolean isCurrentCached() { return isPlayingFromCache(); }
    public boolean isCachedPlayback() { return isPlayingFromCache(); }
    public boolean isDownloaded() { return isPlayingFromCache(); }
    public boolean isCacheActive() { return isPlayingFromCache(); }
    public boolean isCachedSource() { return isPlayingFromCache(); }

    /** The current track is a live stream. */
    public boolean isLive() {
        return currentItem != null && currentItem.isLiveStream();
    }

    public int getPlayerType() {
        return playerType;
    }

    public int getMode() { return getPlayerType(); }
    public int getActivePlayerType() { return getPlayerType(); }

    // Action names

    public String getStartAction() { return ACTION_START; }

    public String getPlayAction() { return ACTION_PLAY; }
    public String playAction() { return getPlayAction(); }
    public String getActionPlay() { return getPlayAction(); }

    public String getPauseAction() { return ACTION_PAUSE; }
    public String pauseAction() { return getPauseAction(); }
    public String getActionPause() { return getPauseAction(); }

    public String getStopAction() { return ACTION_STOP; }
    public String stopAction() { return getStopAction(); }
    public String getActionStop() { return getStopAction(); }

    public String getNextAction() { return ACTION_NEXT; }
    public String nextAction() { return getNextAction(); }
    public String getActionNext() { return getNextAction(); }

    public String getPreviousAction() { return ACTION_PREVIOUS; }
    public String getPrevAction() { return getPreviousAction(); }
    public String prevAction() { return getPreviousAction(); }
    public String previousAction() { return getPreviousAction(); }
    public String getActionPrevious() { return getPreviousAction(); }

    // Hand-over of the audio screens: false drops a start still waiting for its playlist

    public void setAutoPlay(boolean value) {
        // true sticks only while a start is parked: after a PLAY for a playlist B that has not
        // arrived, setAutoPlay(false) makes B's later arrival play nothing and setAutoPlay(true)
        // re-arms the start; with nothing parked, autoPlay stays false.
        autoPlay = value && pendingPlaylistId != null;
    }

    /**
     * Every method below forwards to setAutoPlay.
     */
    public void setAutoResume(boolean value) { setAutoPlay(value); }
    public void setAutoStart(boolean value) { setAutoPlay(value); }
    public void setRestorePosition(boolean value) { setAutoPlay(value); }
    public void setResumePending(boolean value) { setAutoPlay(value); }
    public void setResumePlayback(boolean value) { setAutoPlay(value); }
    public void setKeepPosition(boolean value) { setAutoPlay(value); }
    public void setPendingStart(boolean value) { setAutoPlay(value); }
    public void setPlayOnLoad(boolean value) { setAutoPlay(value); }
    public void setPlayOnReady(boolean value) { setAutoPlay(value); }
    public void setResumeEnabled(boolean value) { setAutoPlay(value); }
    public void setResumeOnLoad(boolean value) { setAutoPlay(value); }
    public void setResumeOnStart(boolean value) { setAutoPlay(value); }
    public void setPlayWhenReady(boolean value) { setAutoPlay(value); }
    public void setRetryPending(boolean value) { setAutoPlay(value); }
    public void setDirty(boolean value) { setAutoPlay(value); }
    public void setPendingPlay(boolean value) { setAutoPlay(value); }
    public void setStartPlaying(boolean value) { setAutoPlay(value); }
    public void setResumeRequested(boolean value) { setAutoPlay(value); }
    public void setResume(boolean value) { setAutoPlay(value); }
    public void setContinuous(boolean value) { setAutoPlay(value); }
    public void setPlayOnPrepare(boolean value) { setAutoPlay(value); }
    public void setShouldResume(boolean value) { setAutoPlay(value); }
    public void setForceRestart(boolean value) { setAutoPlay(value); }
    public void prepareForStart(boolean value) { setAutoPlay(value); }
    public void setPreparing(boolean value) { setAutoPlay(value); }
    public void setStartPaused(boolean value) { setAutoPlay(value); }
    public void reset(boolean value) { setAutoPlay(value); }
    public void setRestart(boolean value) { setAutoPlay(value); }

    // Hand-over of the podcast screens, which mark their playlist as followed by the cache. Their
    // player type 2 already has setState keep the track's state in the cache, so the mark needs
    // no state.

    public void setCacheEnabled(boolean value) {
    }

    /**
     * Every method below reaches setCacheEnabled, which keeps nothing.
     */
    public void setActive(boolean value) { setCacheEnabled(value); }
    public void setPlaylistActive(boolean value) { setCacheEnabled(value); }
    public void setPlaylistChanged(boolean value) { setCacheEnabled(value); }
    public void setPlayRequested(boolean value) { setCacheEnabled(value); }
    public void setReadyToPlay(boolean value) { setCacheEnabled(value); }
    public void prepare(boolean value) { setCacheEnabled(value); }
    public void setCacheAware(boolean value) { setCacheEnabled(value); }
    public void setCacheSyncEnabled(boolean value) { setCacheEnabled(value); }
    public void setCacheUpdatesEnabled(boolean value) { setCacheEnabled(value); }
    public void setUseCache(boolean value) { setCacheEnabled(value); }
    public void setActiveClient(boolean value) { setCacheEnabled(value); }
    public void setForceUpdate(boolean value) { setCacheEnabled(value); }
    public void setNotifyClient(boolean value) { setCacheEnabled(value); }
    public void setPlayOnStart(boolean value) { setCacheEnabled(value); }
    public void setPlayerActive(boolean value) { setCacheEnabled(value); }
    public void setPlaylistDirty(boolean value) { setCacheEnabled(value); }
    public void setPlaylistUpdated(boolean value) { setCacheEnabled(value); }
    public void setKeepAlive(boolean value) { setCacheEnabled(value); }
    public void setBuffering(boolean value) { setCacheEnabled(value); }
    public void setPlaybackAllowed(boolean value) { setCacheEnabled(value); }
    public void setPlaylistLocked(boolean value) { setCacheEnabled(value); }
    public void setReady(boolean value) { setCacheEnabled(value); }
    public void setResumeOnPrepare(boolean value) { setCacheEnabled(value); }
    public void setAutoplay(boolean value) { setCacheEnabled(value); }
}
