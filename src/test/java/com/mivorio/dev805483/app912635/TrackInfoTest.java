/*
 * Exercises the app's background track-information tasks against controlled inputs: a small local
 * HTTP server for stream status pages, and Robolectric's metadata retriever shadow, preloaded per
 * data source, for file and URL tags. Every test goes through run(), which starts the task, blocks
 * until its background part ends, then idles the main looper. That makes the result callback fire
 * on the test thread and fill a captured array that the assertions read. The server field is set
 * by serveStatusPage and shut down after each test.
 */
package com.mivorio.dev805483.app912635;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private HttpServer server;

    @After
    public void stopServer() {
        // Null for tests that never start a server.
        if (server != null) {
            server.stop(0);
        }
    }

    private String serveStatusPage(final String page) throws Exception {
        // Port 0 lets the system pick a free port; the actual one is read back into the returned
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html has a handler while the returned URL ends in /stream, so the task must
        // derive that status-page path on the same host for a test to see the page.
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /** Waits for the worker, then lets the main looper deliver to the listener. */
    private static <P> void run(TrackInfoTask<P> task, P input) throws Exception {
        task.execute(input);
        // Waits at most 20 seconds, throwing on timeout, and rethrows any failure of the
        // background work.
        task.get(20, TimeUnit.SECONDS);
        // The result callback is posted to the main looper, which runs it only when idled here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void streamStatusPageGivesListenersBitrateAndSong() throws Exception {
        // The fields the assertions expect, in order: 12 current listeners, online status 1, peak
        // 30, max 100, unique 8, bitrate 128, then the rest, commas included, as the song title.
        String url = serveStatusPage("<html><body>12,1,30,100,8,128,Band - Song, live</body></html>");
        final TrackInfo2[] got = new TrackInfo2[1];
        run(new StreamInfoTask(new TrackInfoListener() {
            @Override
            public void onTrackInfoReady(TrackInfo2 info) {
                got[0] = info;
            }
        }), url);

        TrackInfo2 info = got[0];
        assertEquals(12, info.currentListeners);
        assertEquals(8, info.uniqueListeners);
        assertEquals(30, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(128, info.bitrate);
        assertEquals(1, info.onlineStatus);
        assertEquals("Band - Song, live", info.getSongTitle());
    }

    @Test
    public void assetTagsAreRead() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The content is only zero bytes, because the retriever shadow answers from registered
            // metadata rather than from the file.
            out.write(new byte[64]);
        }
        AssetFileDescriptor afd = new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
        // Keyed by the same descriptor, offset 0 and length 64 that the AssetFileDescriptor
        // carries; the task must hand the retriever that same triple for the entries to be found.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, 64);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tune");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Player");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        final String[] got = new String[4];
        run(new AssetInfoTask(new TrackInfoTask.Listener() {
            @Override
            public void onTrackInfo(String title, String album, String artist, String year) {
                got[0] = title;
                got[1] = album;
                got[2] = artist;
                got[3] = year;
            }
        }), afd);

        assertEquals("Tune", got[0]);
        assertEquals("Record", got[1]);
        assertEquals("Player", got[2]);
        assertEquals("1999", got[3]);
    }

    @Test
    public void remoteTagsAreRead() throws Exception {
        String url = "http://127.0.0.1:8089/track.mp3";
        // The empty header map is part of the key, and the tags come only from the shadow, so
        // nothing needs to answer on this URL.
        DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Player");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        final TrackTags[] got = new TrackTags[1];
        run(new RemoteInfoTask(new TrackInfoTask.TagListener() {
            @Override
            public void onTagsLoaded(TrackTags tags) {
                got[0] = tags;
            }
        }), url);

        assertEquals("Player", got[0].artist);
        assertEquals("Record", got[0].album);
        assertEquals("Jazz", got[0].genre);
        // No year was registered, and the expected value is an empty string rather than null.
        assertEquals("", got[0].year);
    }

    @Test
    public void unreachableStreamGivesEmptyInfoAndReportsItsUrl() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once yields a port that was just free, so the
        // connection is expected to find no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port + "/stream";
        final Object[] got = new Object[3];
        run(new StreamInfoTask(new DownloadListener2() {
            @Override
            public void onResult(DownloadResult info) {
                got[0] = info;
            }

            @Override
            public void onError(String html, int code) {
                got[1] = html;
                got[2] = code;
            }
        }), url);

        // The shared empty instance itself is expected, not merely an equal copy.
        assertSame(TrackInfo2.empty(), got[0]);
        assertEquals(url, got[1]);
        // For an unreachable host, the URL comes back where the page text would go, with code -1.
        assertEquals(-1, got[2]);
    }

    @Test
    public void pageThatIsNoStatusPageReportsCodeMinus3() throws Exception {
        String url = serveStatusPage("<html><body>It works!</body></html>");
        final Object[] got = new Object[2];
        run(new StreamInfoTask(new TrackInfoFetcher.Listener() {
            @Override
            public void onTrackInfo(TrackInfo2 info) {
                got[0] = info;
            }

            @Override
            public void onError(String html, int code) {
                got[1] = code;
            }
        }), url);

        assertSame(TrackInfo2.empty(), got[0]);
        // A page that loads but holds no status line is reported with code -3.
        assertEquals(-3, got[1]);
    }
}
