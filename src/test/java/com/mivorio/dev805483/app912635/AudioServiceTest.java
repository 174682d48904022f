/*
 * Exercises AudioService by sending it start commands and reading its state back through its
 * getters and the local broadcasts it sends. setUp builds a three-track playlist, creates the
 * service through a ServiceController, takes the instance its binder refers to and gives it the
 * playlist. Every test then goes through send, which delivers one command and drains the main
 * looper so that prepare, completion and broadcast callbacks have run before any assertion. Time
 * moves only when the paused main looper is idled, so track ends and timer ticks happen exactly
 * when a test asks for them. All helpers share one list of received broadcasts.
 */
package com.mivorio.dev805483.app912635;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Base for the remote track URIs: "0.mp3" and "1.mp3" are appended to it, and the failure test
     * keys its exception to that same string for track 0.
     */
    private static final String URL = "http://127.0.0.1:8089/track";

    private Context context;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    /**
     * Filled in arrival order by the receiver registered in setUp; lastState and the error test
     * read it from the end.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Every source is a one-second track that prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // An intent matches a filter only if every category it carries is in the filter, so the
        // default category is added to keep broadcasts that carry it from being dropped.
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        // Indices 0 and 1 are remote and 2 is an asset, so tests can compare streaming with local
        // playback, and next, previous and repeat can walk across all three.
        playlist = new Playlist.PlaylistBuilder("AudioServiceTest/playlist_1", "Test")
                .addTracks(new String[] {URL + "0.mp3", URL + "1.mp3", "placeholder_track_1.wav"},
                        new String[] {"Zero", "One", "Two"}, new String[] {"", "", ""},
                        new String[] {"remote", "remote", "asset"})
                .build();
        Intent bind = new Intent(AudioService.ACTION_START, null, context, AudioService.class);
        controller = Robolectric.buildService(AudioService.class, bind).create();
        // Acts on the instance the binder refers to, so the test and any bound client see one
        // object; the cast assumes onBind returns a ServiceBinder.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).serviceRef.get();
        // Set before any command, because send passes only a track index and never a playlist.
        service.setPlaylist(playlist);
    }

    /**
     * A negative index leaves out the track extra, as for a bare START, pause, stop, next or
     * previous.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        }
        // Flags 0 and start id 1 on every call; the service is not stopped between calls, so state
        // carries from one send to the next.
        controller.withIntent(intent).startCommand(0, 1);
        // Drains the main looper so that work the command posted, such as preparing the player and
        // sending broadcasts, is done before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent lastState() {
        // Walks backwards so the newest state broadcast is returned; returns null when none has
        // arrived yet.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (AudioService.BROADCAST_STATE_CHANGED.equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    private void endOfTrack() {
        // 1100 ms is 100 ms past the 1000 ms length the media info provider gives every track, so
        // the current track completes once per call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void playOfTrackTwoPlaysItAndBroadcastsPlayingWithTheItem() {
        // Index 2 is the asset track, so playback must be local and not streamed.
        send(AudioService.ACTION_PLAY, 2);

        assertTrue(service.isPlaying());
        assertEquals(2, service.currentTrackIndex);
        Intent state = lastState();
        assertEquals("Playing", state.getStringExtra(AudioService.EXTRA_STATE));
        AudioItem item = state.getParcelableExtra(AudioService.EXTRA_CURRENT_ITEM);
        assertEquals("placeholder_track_1.wav", item.uri);
        assertFalse(service.isStreaming());
        // Playback puts the service in the foreground, which needs a notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void startWithATrackPlaysItWithoutOneOnlyBringsTheServiceUp() {
        // START with no index only starts the service; the same action with index 1 starts
        // playback as well.
        send(AudioService.ACTION_START, -1);
        assertFalse(service.isPlaying());

        send(AudioService.ACTION_START, 1);
        assertTrue(service.isPlaying());
        assertEquals(1, service.currentTrackIndex);
    }

    @Test
    public void pauseKeepsThePositionAndPlayResumes() {
        send(AudioService.ACTION_PLAY, 1);
        // Lets 400 ms of playback pass, so the paused position must be at least 400.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        assertEquals("Paused", lastState().getStringExtra(AudioService.EXTRA_STATE));
        int position = service.getPosition();
        assertTrue(position >= 400);

        // Play with the paused track's own index resumes instead of restarting, so the position
        // may not go back below the paused one.
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals(1, service.currentTrackIndex);
        assertTrue(service.getPosition() >= position);
    }

    @Test
    public void nextPreviousAndTheEndOfATrackFollowRepeatMode() {
        // Trace: play 1, next gives 2, previous gives 1 again, before the repeat modes are tried
        // on track 1.
        send(AudioService.ACTION_PLAY, 1);
        send(service.getNextAction(), -1);
        assertEquals(2, service.currentTrackIndex);
        send(service.getPreviousAction(), -1);
        assertEquals(1, service.currentTrackIndex);

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK: the end of track 1 starts track 1 again.
        endOfTrack();
        assertEquals(1, service.currentTrackIndex);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // OFF: the end of track 1 moves on to 2, the last track.
        endOfTrack();
        assertEquals(2, service.currentTrackIndex);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS: the end of the last track, index 2, wraps around to 0.
        endOfTrack();
        assertEquals(0, service.currentTrackIndex);

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(AudioService.ACTION_PLAY, 2);
        // OFF on the last track leaves nothing to move to, so the end of the track stops the
        // service.
        endOfTrack();
        assertTrue(service.isStopped());
    }

    @Test
    public void underShuffleNextVisitsEveryTrackOnce() {
        // Shuffle is switched on before play and the order is drawn after track 1 starts.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        send(AudioService.ACTION_PLAY, 1);
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(service.currentTrackIndex);
        send(service.getNextAction(), -1);
        played.add(service.currentTrackIndex);
        endOfTrack();
        played.add(service.currentTrackIndex);
        // Three different indices over a three-track list means each track was played once: the
        // start, one next and one natural end.
        assertEquals(3, played.size());
        endOfTrack();
        // With every track played and no repeat, the next end stops playback.
        assertTrue(service.isStopped());
    }

    @Test
    public void stopStopsAndRemovesTheNotification() {
        send(AudioService.ACTION_PLAY, 0);
        // Read before the stop so the notification count below is taken from the same manager.
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        send(service.getStopAction(), -1);

        assertTrue(service.isStopped());
        assertEquals("Stopped", lastState().getStringExtra(AudioService.EXTRA_STATE));
        // After a stop the position reads -1.
        assertEquals(-1, service.getPosition());
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
        // The stop command ends with the service stopping itself, not only the player.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aSourceThatFailsBroadcastsError() {
        // Keyed by track 0's data source, so only that track fails to open, with an IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL + "0.mp3"), new IOException("unreachable"));

        send(AudioService.ACTION_PLAY, 0);

        // The error must be the very last broadcast, after any state change, and its message names
        // the failing track's title.
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(AudioService.BROADCAST_ERROR, error.getAction());
        assertTrue(error.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE).contains("Zero"));
        assertTrue(service.isStopped());
    }

    @Test
    public void aTrackTheCacheKeepsOfflinePlaysFromItsFile() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        // setFilePath points the remote URL of track 1 at a real temporary file, and setRetained
        // marks it kept, so the cache can answer for it without the network.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setFilePath(URL + "1.mp3", file.getPath());
        map.setRetained(URL + "1.mp3", true);
        AudioCacheService.registerCache("AudioServiceTest_cache.dat", map);
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        cache.selectFile("AudioServiceTest_cache.dat");
        // Binding this intent on the shadow application returns the cache service's own binder, so
        // a bind to AudioCacheService reaches the instance configured above.
        Intent bindCache = new Intent("com.mivorio.dev805483.app912635.AudioCache.action.START", null, context,
                AudioCacheService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bindCache,
                new ComponentName(context, AudioCacheService.class), cache.onBind(bindCache));
        // The audio service is rebuilt only after the cache binding is registered, so a bind made
        // during its create can reach it; the controller field is replaced too, so send targets
        // this new instance.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        service.setPlaylist(playlist);
        // Delivers callbacks posted to the main looper, such as the connection to the cache,
        // before the play command.
        shadowOf(Looper.getMainLooper()).idle();

        send(AudioService.ACTION_PLAY, 1);

        assertTrue(service.isPlaying());
        // Track 1 is remote, yet it plays from the cached file instead of being streamed.
        assertTrue(service.isPlayingFromCache());
        assertFalse(service.isStreaming());
    }

    @Test
    public void blinkTimerRepeatsWhileStartedAndStops() {
        // A one-element array so the lambda can change the count.
        final int[] ticks = {0};
        BlinkTimer timer = new BlinkTimer(() -> ticks[0]++);
        timer.start();
        // A second start while running: exactly three ticks in 1200 ms shows it does not add a
        // second chain of ticks.
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals(3, ticks[0]);

        timer.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        // Still three after another 1200 ms, so stop cancels every pending tick.
        assertEquals(3, ticks[0]);
    }
}
