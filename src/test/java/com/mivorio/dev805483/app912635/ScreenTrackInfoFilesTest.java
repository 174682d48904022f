package com.mivorio.dev805483.app912635;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Track info through a screen's own listener files (Audio483671$16..$19): a file's tags with its
 * genre, a stream's status, a stream whose status page fails and is not asked again, and no item.
 * Rows as in AudioTrackInfoTest: the remote track is row 2, the live stream row 3.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTrackInfoFilesTest {
    private HttpServer server;
    private volatile boolean statusPage = true;
    private final AtomicInteger statusRequests = new AtomicInteger();
    private ServiceHost services;
    private Activity screen;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        server.createContext("/", exchange -> {
            byte[] body = new byte[4096];
            if (exchange.getRequestURI().getPath().equals("/7.html")) {
                statusRequests.incrementAndGet();
                body = (statusPage ? "12,1,30,100,8,128,Band - Song" : "no status").getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DataSource remote = DataSource.toDataSource("http://127.0.0.1:8089/audio/remote_track.wav", new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Player");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        services = new ServiceHost();
        screen = Robolectric.buildActivity(Audio483671.class).setup().get();
        services.run();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Picks "track info" from a row's context menu; gives the dialog shown, then lets it go. */
    private Dialog trackInfo(int row) throws Exception {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 4000);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        recycler.getChildAt(row).createContextMenu(menu);
        MenuItem info = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) {
                info = menu.getItem(i);
            }
        }
        screen.onContextItemSelected(info);
        services.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Robolectric prepares a managed dialog only when it is made, so the next one is made anew.
        screen.removeDialog(2);
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void tagsWithTheGenreAndTheStreamStatus() throws Exception {
        Dialog file = trackInfo(2);
        assertEquals("Player", text(file, R.id.artist_text));
        assertEquals("Genre", text(file, R.id.year_heading));
        assertEquals("Jazz", text(file, R.id.year_text));
        Dialog stream = trackInfo(3);
        assertTrue(text(stream, R.id.title_text), text(stream, R.id.title_text).endsWith("Band - Song"));
        assertTrue(text(stream, R.id.shoutcast_text), text(stream, R.id.shoutcast_text).contains("128"));
    }

    @Test
    public void aStreamWithoutStatusIsNotAskedAgain() throws Exception {
        statusPage = false;
        assertEquals("Live stream", text(trackInfo(3), R.id.title_text));
        assertEquals("Live stream", text(trackInfo(3), R.id.title_text));
        assertEquals(1, statusRequests.get());

        screen.showDialog(3);
        services.run();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
