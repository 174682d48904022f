/*
 * Checks what the track-info dialog of several audio screens shows, by building a screen, choosing
 * the info item from one row's context menu and reading the dialog's text views. A loopback
 * HttpServer answers every request: the status page path returns statusPage and is counted, and
 * every other path returns 4096 zero bytes. AsyncTask work is forced to run inline and
 * ShadowMediaMetadataRetriever is given tags for the remote track, so the dialog is already filled
 * when trackInfo returns. A test that changes statusPage does so before the screen is built.
 */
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
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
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
    /**
     * Created in setUp and stopped in tearDown, so each test binds the port afresh.
     */
    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads it while the test thread may replace it.
     */
    private volatile String statusPage = "<html><body>12,1,30,100,8,128,Band - Song</body></html>";
    /**
     * Incremented on the handler thread and read on the test thread, hence atomic.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        // A backlog of 0 lets HttpServer use the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        server.createContext("/", exchange -> {
            // Only this exact path counts as a status request; any other path gets the filler
            // body.
            boolean status = exchange.getRequestURI().getPath().equals("/7.html");
            if (status) {
                statusRequests.incrementAndGet();
            }
            byte[] body = status ? statusPage.getBytes(StandardCharsets.UTF_8) : new byte[4096];
            // The length given here is sent as a fixed Content-Length, so the body must be exactly
            // that many bytes.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // AsyncTask background work now runs inline on the calling thread, so a lookup started by
        // the screen finishes within that same call.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The tags are keyed by the remote track's URL together with an empty header map, so a
        // retriever opened on that URL with a header map gets them.
        DataSource remote = DataSource.toDataSource("http://127.0.0.1:8089/audio/remote_track.wav", new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Player");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_GENRE, "Rock");
    }

    @After
    public void tearDown() {
        // Stops at once, with no delay, so the port is free for the next test's setUp.
        server.stop(0);
    }

    /** Opens the screen and picks "track info" from a row's context menu; gives the dialog shown. */
    private static Dialog trackInfo(Class<? extends Activity> cls, int row) throws Exception {
        // ServiceHost is created before the screen is built, then run after setup and again after
        // the menu choice.
        ServiceHost services = new ServiceHost();
        Activity screen = Robolectric.buildActivity(cls).setup().get();
        services.run();
        return trackInfo(screen, services, row);
    }

    private static Dialog trackInfo(Activity screen, ServiceHost services, int row) throws Exception {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // A RecyclerView creates its row views only in a measure and layout pass; the 4000 px
        // height is tall enough for rows 2 and 3 to get views.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 4000);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Child index equals row index here only because nothing has been scrolled.
        recycler.getChildAt(row).createContextMenu(menu);
        MenuItem info = null;
        // Keeps the last menu item whose group id is 6.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) {
                info = menu.getItem(i);
            }
        }
        screen.onContextItemSelected(info);
        // Runs again for work that the menu choice started, before the dialog is read.
        services.run();
        // The newest dialog, the one the choice just led to.
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void tagsShowArtistAndAlbumInTheirPlaces() throws Exception {
        // Row 2 is the remote track, whose artist and album come from the tags set up in setUp.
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
        // The actual text is passed as the failure message, so a mismatch shows what the dialog
        // held.
        assertTrue(text(stream, R.id.title_text), text(stream, R.id.title_text).endsWith("Band - Song"));
        assertTrue(text(stream, R.id.shoutcast_text), text(stream, R.id.shoutcast_text).contains("128"));
    }

    @Test
    public void streamWithoutStatusPageIsNotAskedAgain() throws Exception {
        // The screen's own stream listener (Audio483590$TrackInfoDownloadListener) keeps the URL that gave no status page.
        statusPage = "<html><body>It works!</body></html>";
        ServiceHost services = new ServiceHost();
        Activity screen = Robolectric.buildActivity(Audio483590.class).setup().get();
        services.run();
        assertEquals("Live stream", text(trackInfo(screen, services, 3), R.id.title_text));
        // Dismissed so that the second open produces a new latest dialog instead of reading the
        // old one.
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals("Live stream", text(trackInfo(screen, services, 3), R.id.title_text));
        // Two opens of the stream, but only one request for its status page.
        assertEquals(1, statusRequests.get());
    }

    @Test
    public void assetInfoPendingAcrossARestartOpensWhileTheListStillLoads() throws Exception {
        // pendingItem and dialog 3 as the row's "track info" item sets them. Robolectric restores
        // no managed dialog, so showDialog(3) after the restart stands for Android's, which comes
        // before the playlist manager has sent the list.
        ServiceHost services = new ServiceHost();
        ActivityController<Audio483590> controller = Robolectric.buildActivity(Audio483590.class).setup();
        services.run();
        controller.get().pendingItem = new AudioItem(AudioItem.TrackType.ASSET, "placeholder_track_1.wav",
                "Placeholder track 1", "Notes", null, null, null, null, null, 0);
        controller.get().showDialog(3);
        // recreate destroys and rebuilds the activity; the assertion below shows the pending item
        // and dialog request survive it.
        controller.recreate();
        controller.get().showDialog(3);
        // Runs the services only after the reshown dialog, so the list has not been sent yet when
        // the dialog opens.
        services.run();
        assertEquals("Placeholder track 1", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void screenWithItsOwnCallbackFilesShowsTheGenreAndTellsAFailedLookUp() throws Exception {
        Dialog dialog = trackInfo(Audio609971.class, 2);
        // This screen puts the genre tag in the year slot and relabels its heading.
        assertEquals("Genre", text(dialog, R.id.year_heading));
        assertEquals("Rock", text(dialog, R.id.year_text));
        // Dialog 3 with no track waiting (as after a restart) ends in the screen's error runnable.
        Activity screen = dialog.getOwnerActivity();
        // cancel rather than dismiss, so the screen is left with no track waiting.
        dialog.cancel();
        screen.showDialog(3);
        // Runs the error runnable the screen posted, which shows the toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileShowsItsTitleTagAndUrlWhereItsCallbackFilesPutThemAStreamItsDescription() throws Exception {
        // The tag listener of this podcast list screen (its own $TrackInfoLoadedListener) gives a title tag and the track's URL.
        String remote = "http://127.0.0.1:8089/audio/remote_track.wav";
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ServiceHost services = new ServiceHost();
        Podcast_1626919803_6125d79f9a list = Robolectric.buildActivity(Podcast_1626919803_6125d79f9a.class).setup().get();
        services.run();
        list.pendingItem = new AudioItem(AudioItem.TrackType.REMOTE, remote, "Episode", "Notes", null, null, null, null, null, 0);
        list.showDialog(3);
        services.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        String newline = System.getProperty("line.separator");
        // The item's title, two line separators, then the title tag read from the file.
        assertEquals("Episode" + newline + newline + "Song", text(dialog, R.id.title_text));
        assertEquals("Location", text(dialog, R.id.description_heading));
        // For a file the description slot is headed "Location" and holds the track's URL.
        assertEquals(remote, text(dialog, R.id.description_text));
        // Robolectric prepares a dialog only when it builds it, so the stream's is built anew.
        dialog.dismiss();
        list.removeDialog(2);
        list.pendingItem = new AudioItem(AudioItem.TrackType.LIVE_STREAM, "http://127.0.0.1:8089/live", "Live", "Notes", null, null, null, null, null, 0);
        list.showDialog(3);
        services.run();
        // For a live stream the slot keeps its "Description" heading.
        assertEquals("Description", text(ShadowDialog.getLatestDialog(), R.id.description_heading));
    }
}
