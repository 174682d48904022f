/*
 * Drives the podcast screen's PlaylistManager directly, calling onHandleIntent on the test thread
 * with action intents and reading back the local broadcasts it sends, and also checks the managers
 * of other audio screens, whose static accessors and prefixes are named differently. Action names
 * are PREFIX plus "action." and a verb, and broadcasts are PREFIX plus "broadcast." and a result;
 * handle reduces each broadcast to that result name. A loopback HttpServer serves an RSS feed on
 * the port named by the screen's track files array, and the saved playlist lives in the app's
 * files directory under FILENAME. The loaded playlist is static state of each manager class, so
 * tests set and clear it around their calls.
 */
package com.mivorio.dev805483.app912635;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Drives one screen's PlaylistManager (the podcast screen whose track is a feed on 127.0.0.1), and every audio screen's with its screen. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The screen's class name, used to build the action prefix, the playlist file name and the
     * seed's path.
     */
    private static final String SCREEN = "Podcast_1626919752_f45467fbf8";
    private static final String PREFIX = "com.mivorio.dev805483.app912635." + SCREEN + ".PlaylistManager.";
    private static final String FILENAME = SCREEN + "_playlist.json";
    /**
     * Three items: the middle one has no enclosure, so expansion yields two episodes; only the
     * first has an itunes duration.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Show</title>"
            + "<item><title>Ep 1</title><description>First</description><pubDate>Mon, 01 Feb 2021 10:00:00 GMT</pubDate>"
            + "<author>Ann</author><itunes:duration>1:02:03</itunes:duration><enclosure url=\"http://127.0.0.1:8089/ep1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>No audio</title></item>"
            + "<item><title>Ep 2</title><description>Second</description><pubDate>Tue, 02 Feb 2021 10:00:00 GMT</pubDate>"
            + "<author>Bob</author><enclosure url=\"http://127.0.0.1:8089/ep2.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    private Context context;
    /**
     * Built in setUp for every test; its onHandleIntent is called directly instead of going
     * through the service's worker.
     */
    private Podcast_1626919752_f45467fbf8_PlaylistManager manager;
    /**
     * Filled by the receiver from setUp; handle clears it before each request.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    /**
     * Started only by tests that need the feed, so tearDown checks for null.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        manager = Robolectric.buildService(Podcast_1626919752_f45467fbf8_PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter();
        // The five result names this manager broadcasts, each under PREFIX plus "broadcast.".
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // An intent matches only when all its categories are in the filter, so the default
        // category is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    private Intent request(String action) {
        // Every request names the same playlist file, so SAVE and LOAD in one test read and write
        // one file.
        Intent intent = new Intent(PREFIX + "action." + action);
        intent.putExtra(Podcast_1626919752_f45467fbf8_PlaylistManager.FILENAME_EXTRA, FILENAME);
        return intent;
    }

    private Intent expandRequest() {
        Intent intent = request("EXPAND");
        // Resource ids of the screen's four track arrays, from which the manager builds the list
        // before fetching the feed.
        intent.putExtra(Podcast_1626919752_f45467fbf8_PlaylistManager.FILES_RES_ID_EXTRA, R.array.Podcast_1626919752_f45467fbf8_track_files);
        intent.putExtra(Podcast_1626919752_f45467fbf8_PlaylistManager.TITLES_RES_ID_EXTRA, R.array.Podcast_1626919752_f45467fbf8_track_titles);
        intent.putExtra(Podcast_1626919752_f45467fbf8_PlaylistManager.DESCRIPTIONS_RES_ID_EXTRA, R.array.Podcast_1626919752_f45467fbf8_track_descriptions);
        intent.putExtra(Podcast_1626919752_f45467fbf8_PlaylistManager.TRACK_TYPES_RES_ID_EXTRA, R.array.Podcast_1626919752_f45467fbf8_track_types);
        // Makes an expansion end with a save, so PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
        intent.putExtra(Podcast_1626919752_f45467fbf8_PlaylistManager.SAVE_AFTER_EXPANDING_EXTRA, true);
        return intent;
    }

    /** The header-only playlist a screen hands to its manager before asking it to expand. */
    private static Playlist seed() {
        // Built from the Application, given a path and MANUAL source and no tracks, so anything in
        // it after expansion came from the feed.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.path = SCREEN + "/podcast_playlist_152";
        builder.source = Playlist.PlaylistSource.MANUAL;
        return builder.build();
    }

    private List<String> handle(Intent intent) {
        broadcasts.clear();
        // Runs on the test thread, so every step, feed fetch included, is done when this returns.
        manager.onHandleIntent(intent);
        // LocalBroadcastManager delivers through the main looper, so it is idled before the list
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<String>();
        for (Intent broadcast : broadcasts) {
            // For example PREFIX + "broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED".
            names.add(broadcast.getAction().substring(PREFIX.length() + "broadcast.".length()));
        }
        return names;
    }

    private String statusOf(int broadcast) {
        // Index into the broadcasts of the last handle call.
        return broadcasts.get(broadcast).getStringExtra(Podcast_1626919752_f45467fbf8_PlaylistManager.STATUS_EXTRA);
    }

    /** Serves the feed named by the screen's track files array on its port (8089 by convention). */
    private void serveFeed(final CountDownLatch release) throws Exception {
        String[] files = context.getResources().getStringArray(R.array.Podcast_1626919752_f45467fbf8_track_files);
        // The first track file is the feed URL; its port and path decide where the server listens.
        URL url = new URL(files[0]);
        long giveUp = System.currentTimeMillis() + 60000;
        // A previous test's server may still hold the port, so binding is retried every 500 ms for
        // up to 60 s before the BindException is rethrown.
        while (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", url.getPort()), 0);
            } catch (BindException e) {
                if (System.currentTimeMillis() > giveUp) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
        // Only the feed's own path is served.
        server.createContext(url.getPath(), exchange -> {
            try {
                // With a latch, the reply waits up to 20 s for it, which keeps an expansion in
                // progress while the test cancels it.
                if (release != null) {
                    release.await(20, TimeUnit.SECONDS);
                }
                byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            } catch (Exception e) {
                // Any failure closes the exchange without a reply.
                exchange.close();
            }
        });
        server.start();
    }

    @Test
    public void loadsTheSavedPlaylist() {
        // The static loaded playlist is what SAVE writes; it is cleared afterwards so a non-null
        // value after LOAD can only come from the file.
        Podcast_1626919752_f45467fbf8_PlaylistManager.setLoadedPlaylist(PlaylistTestTracks.build());
        assertEquals(List.of("PLAYLIST_SAVED"), handle(request("SAVE")));
        Podcast_1626919752_f45467fbf8_PlaylistManager.setLoadedPlaylist(null);

        assertEquals(List.of("PLAYLIST_LOADED"), handle(request("LOAD")));
        Playlist loaded = Podcast_1626919752_f45467fbf8_PlaylistManager.getLoadedPlaylist();
        assertEquals("Saved/playlist_1", loaded.id);
        // Two tracks, the remote one downloadable, current index 1 and ALL_TRACKS repeat all
        // survive the save and load round trip.
        assertEquals(2, loaded.size());
        assertEquals("http://127.0.0.1:8089/b.mp3", loaded.getUri(1));
        assertTrue(loaded.getItem(1).isDownloadable());
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
    }

    @Test
    public void anotherScreensManagerReloadsItsSavedPlaylistWithinTheDay() {
        // This manager has its own static accessors and prefix method; the filename extra is given
        // under its literal key.
        Audio483594_PlaylistManager other = Robolectric.buildService(Audio483594_PlaylistManager.class).create().get();
        Intent save = new Intent(Audio483594_PlaylistManager.getActionPrefix() + "action.SAVE");
        save.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio483594_playlist.json");
        Audio483594_PlaylistManager.setCurrentPlaylist(PlaylistTestTracks.build());
        // Called directly with no looper idle, since only the static playlist is checked, not
        // broadcasts.
        other.onHandleIntent(save);
        Audio483594_PlaylistManager.setCurrentPlaylist(null);

        other.onHandleIntent(new Intent(save).setAction(Audio483594_PlaylistManager.getActionPrefix() + "action.LOAD"));
        assertEquals("Saved/playlist_1", Audio483594_PlaylistManager.getCurrentPlaylist().id);
    }

    @Test
    public void audio609964sManagerReloadsItsSavedPlaylist() {
        Audio609964_PlaylistManager other = Robolectric.buildService(Audio609964_PlaylistManager.class).create().get();
        Intent save = new Intent(Audio609964_PlaylistManager.getPackagePrefix() + "action.SAVE");
        save.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", "Audio609964_playlist.json");
        Audio609964_PlaylistManager.setCurrentPlaylist(PlaylistTestTracks.build());
        other.onHandleIntent(save);
        Audio609964_PlaylistManager.setCurrentPlaylist(null);

        other.onHandleIntent(new Intent(save).setAction(Audio609964_PlaylistManager.getPackagePrefix() + "action.LOAD"));
        assertNotNull(Audio609964_PlaylistManager.getCurrentPlaylist());
        assertEquals("Saved/playlist_1", Audio609964_PlaylistManager.getCurrentPlaylist().id);
    }

    @Test
    public void aMissingOrStaleFileIsNotLoaded() throws Exception {
        // With no saved file yet, LOAD reports NOT_FOUND.
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), handle(request("LOAD")));
        assertEquals("NOT_FOUND", statusOf(0));

        Podcast_1626919752_f45467fbf8_PlaylistManager.setLoadedPlaylist(PlaylistTestTracks.build());
        handle(request("SAVE"));
        File file = new File(context.getFilesDir(), FILENAME);
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // 2 × 86,400,000 = 172,800,000 ms back.
        long twoDaysAgo = System.currentTimeMillis() - 2L * 86400000L;
        // Rewrites every timestamp in the saved JSON to two days ago, leaving the rest as saved.
        Files.write(file.toPath(), json.replaceAll("\"timestamp\":\\d+", "\"timestamp\":" + twoDaysAgo)
                .getBytes(StandardCharsets.UTF_8));
        // The aged file is refused with STALE under the default age limit.
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), handle(request("LOAD")));
        assertEquals("STALE", statusOf(0));

        Intent anyAge = request("LOAD");
        // A maximum age of 0 loads the same two-day-old file, as the assertion below shows.
        anyAge.putExtra(Podcast_1626919752_f45467fbf8_PlaylistManager.MAX_AGE_MILLISECS_EXTRA, 0L);
        assertEquals(List.of("PLAYLIST_LOADED"), handle(anyAge));
    }

    @Test
    public void expandMakesTheFeedsEpisodesAndSavesThem() throws Exception {
        serveFeed(null);
        Playlist seed = seed();
        Podcast_1626919752_f45467fbf8_PlaylistManager.setLoadedPlaylist(seed);

        // Expansion is reported first, then the save that SAVE_AFTER_EXPANDING asked for.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expandRequest()));
        Playlist expanded = Podcast_1626919752_f45467fbf8_PlaylistManager.getLoadedPlaylist();
        // Expansion fills the seed's playlist instead of making a different one.
        assertTrue(expanded.isSamePlaylist(seed));
        assertEquals(2, expanded.size());
        AudioItem first = expanded.getItem(0);
        assertEquals("Ep 1", first.title);
        assertEquals("First", first.description);
        assertEquals("Mon, 01 Feb 2021 10:00:00 GMT", first.pubDate);
        assertEquals("Ann", first.author);
        // "1:02:03" is 1 × 3600 + 2 × 60 + 3 = 3723 seconds.
        assertEquals(3723, first.durationSeconds);
        // Index 1 is the feed's third item, since the item with no enclosure was skipped.
        assertEquals("http://127.0.0.1:8089/ep2.mp3", expanded.getUri(1));

        // The expanded list was saved, so a plain LOAD finds the episodes again.
        assertEquals(List.of("PLAYLIST_LOADED"), handle(request("LOAD")));
        assertEquals("Ep 2", Podcast_1626919752_f45467fbf8_PlaylistManager.getLoadedPlaylist().getItem(1).title);
    }

    /** A start waiting for the playlist plays its second episode, which only the expanded list holds. */
    @Test
    public void aStartWaitingForThePlaylistPlaysOnceItIsExpanded() throws Exception {
        serveFeed(null);
        // Every source is one second long and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioService service = new ServiceHost().audioService;
        Playlist seed = seed();
        Podcast_1626919752_f45467fbf8_PlaylistManager.setLoadedPlaylist(seed);
        Intent play = new Intent(AudioService.ACTION_PLAY, null, context, AudioService.class);
        // The play asks for index 1 of the seed, which has no tracks yet, so nothing plays.
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, seed.id);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
        service.onStartCommand(play, 0, 1);
        assertFalse(service.isPlaying());

        // Once the expansion is handled, the waiting play starts on the second episode.
        handle(expandRequest());
        assertTrue(service.isPlaying());
        assertEquals("http://127.0.0.1:8089/ep2.mp3", service.getPlaylist().getUri(service.currentTrackIndex));
    }

    @Test
    public void cancelStopsAnExpansionInProgress() throws Exception {
        // Held until after the cancel, so the feed request cannot finish first.
        CountDownLatch release = new CountDownLatch(1);
        serveFeed(release);
        Podcast_1626919752_f45467fbf8_PlaylistManager.setLoadedPlaylist(seed());
        broadcasts.clear();
        // The expansion runs on its own thread, which blocks in the feed request while the test
        // thread sends CANCEL.
        Thread worker = new Thread(() -> manager.onHandleIntent(expandRequest()));
        worker.start();
        long giveUp = System.currentTimeMillis() + 20000;
        // Polls every 20 ms for up to 20 s until the manager reports EXPANDING.
        while (Podcast_1626919752_f45467fbf8_PlaylistManager.getStatus(manager) != PlaylistStatus.EXPANDING
                && System.currentTimeMillis() < giveUp) {
            Thread.sleep(20);
        }
        // An extra 300 ms so the feed request is under way before the cancel.
        Thread.sleep(300);
        // Sent through onStartCommand on the test thread, not queued behind the running expansion.
        manager.onStartCommand(request("CANCEL"), 0, 1);
        worker.join(20000);
        // Released only after the join, so the server's handler thread can finish.
        release.countDown();
        assertFalse(worker.isAlive());
        shadowOf(Looper.getMainLooper()).idle();

        // A single ERROR with CANCELLED_EXPANDING, and no playlist file, since the save after
        // expanding never happened.
        assertEquals(1, broadcasts.size());
        assertEquals(PREFIX + "broadcast.ERROR", broadcasts.get(0).getAction());
        assertEquals("CANCELLED_EXPANDING", statusOf(0));
        assertFalse(new File(context.getFilesDir(), FILENAME).exists());
    }

    @Test
    public void aCancelBeforeAnExpandIsReportedOnceAsCancelled() {
        Audio483599_PlaylistManager other = Robolectric.buildService(Audio483599_PlaylistManager.class).create().get();
        // This manager names its prefix method getPrefix and its status reader readStatus.
        String prefix = Audio483599_PlaylistManager.getPrefix();
        final List<Intent> errors = new ArrayList<Intent>();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                errors.add(intent);
            }
        }, filter);
        Audio483599_PlaylistManager.setCurrentPlaylist(PlaylistTestTracks.build());
        // The cancel comes before any expansion has started.
        other.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        other.onHandleIntent(new Intent(prefix + "action.EXPAND"));
        shadowOf(Looper.getMainLooper()).idle();
        Audio483599_PlaylistManager.setCurrentPlaylist(null);

        // The following EXPAND is reported as cancelled exactly once, and the manager's status
        // stays CANCELLED_EXPANDING.
        assertEquals(1, errors.size());
        assertEquals("CANCELLED_EXPANDING", errors.get(0).getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio483599_PlaylistManager.readStatus(other));
    }

    /** Each audio screen and its manager agree on every name: its playlist is expanded from its feed and saved. */
    @Test
    public void everyAudioScreensManagerExpandsAndSavesItsPlaylist() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        server.createContext("/", exchange -> {
            // Paths ending in ".xml" get the feed; every other path gets 4096 zero bytes.
            byte[] body = exchange.getRequestURI().getPath().endsWith(".xml") ? FEED.getBytes(StandardCharsets.UTF_8) : new byte[4096];
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        ServiceHost services = new ServiceHost();
        // Walks every activity the manifest declares and keeps those whose simple name is "Audio"
        // followed by six digits.
        for (ActivityInfo activity : context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            String screen = activity.name.substring(activity.name.lastIndexOf('.') + 1);
            if (screen.matches("Audio\\d{6}")) {
                Robolectric.buildActivity(Class.forName(activity.name).asSubclass(Activity.class)).setup();
                // Runs the services after each screen's setup, so its manager expands and saves
                // before the file check.
                services.run();
                // The screen name is the failure message, so a missing file names the screen.
                assertTrue(screen, new File(context.getFilesDir(), screen + "_playlist.json").exists());
            }
        }
    }

    /** A saved playlist with a remote track, the second track current and repeat on. */
    static class PlaylistTestTracks {
        /**
         * Two tracks, an asset and a remote one, with index 1 current and ALL_TRACKS repeat; build
         * must return a playlist.
         */
        static Playlist build() {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Saved/playlist_1", "Saved");
            builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            builder.currentIndex = 1;
            Playlist playlist = builder.addTracks(new String[] {"a.mp3", "http://127.0.0.1:8089/b.mp3"},
                    new String[] {"A", "B"}, new String[] {"a", "b"}, new String[] {"asset", "remote"}).build();
            assertNotNull(playlist);
            return playlist;
        }
    }
}
