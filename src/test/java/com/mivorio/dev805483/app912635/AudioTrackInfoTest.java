package com.mivorio.dev805483.app912635;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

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
 * The track-info dialog of audio screens whose listeners take the item back from the task, take
 * the tags in their own order, or are the screen's own listener classes. Each playlist has two
 * asset tracks, a remote track (row 2) and a live stream (row 3) on a loopback server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioTrackInfoTest {
    private HttpServer server;
    private volatile boolean noStatusPage;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        server.createContext("/", exchange -> {
            byte[] body = !exchange.getRequestURI().getPath().equals("/7.html") ? new byte[4096]
                    : (noStatusPage ? "<html></html>" : "<html><body>12,1,30,100,8,128,Band - Song</body></html>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DataSource remote = DataSource.toDataSource("http://127.0.0.1:8089/audio/remote_track.wav", new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Player");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Opens the screen and picks "track info" from a row's context menu; gives the dialog shown. */
    private static Dialog trackInfo(Class<? extends Activity> cls, int row) throws Exception {
        ServiceHost services = new ServiceHost();
        Activity screen = Robolectric.buildActivity(cls).setup().get();
        services.run();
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
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void tagsShowArtistAndAlbumInTheirPlaces() throws Exception {
        Dialog dialog = trackInfo(Audio483628.class, 2);
        assertEquals("Player", text(dialog, R.id.artist_text));
        assertEquals("Record", text(dialog, R.id.album_text));
    }

    @Test
    public void infoComesBackWithTheItemAskedAbout() throws Exception {
        // The screen shows a result only for the very item it is waiting for.
        Dialog dialog = trackInfo(Audio610135.class, 2);
        assertEquals("Remote track", text(dialog, R.id.title_text));
        // A file's tags are no stream status.
        assertEquals("", text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void screenWithItsOwnListenerClassesShowsTagsAndStreamStatus() throws Exception {
        assertEquals("Player", text(trackInfo(Audio610150.class, 2), R.id.artist_text));
        Dialog stream = trackInfo(Audio610150.class, 3);
        assertTrue(text(stream, R.id.title_text), text(stream, R.id.title_text).endsWith("Band - Song"));
        assertTrue(text(stream, R.id.shoutcast_text), text(stream, R.id.shoutcast_text).contains("128"));
    }

    @Test
    public void newScreenRunsTrackInfoThroughItsOwnCallbackFiles() throws Exception {
        // Audio483596 (written for issue 17) takes Audio483596$16..$19.
        assertEquals("Player", text(trackInfo(Audio483596.class, 2), R.id.artist_text));
        assertTrue(text(trackInfo(Audio483596.class, 3), R.id.shoutcast_text).contains("128"));
        // A stream without a status page is kept, so it is not asked again; no item ends in a toast.
        noStatusPage = true;
        Dialog stream = trackInfo(Audio483596.class, 3);
        assertEquals("Live stream", text(stream, R.id.title_text));
        Audio483596 screen = (Audio483596) stream.getOwnerActivity();
        assertEquals("http://127.0.0.1:8089/stream/live", screen.lastBadHtml);
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
