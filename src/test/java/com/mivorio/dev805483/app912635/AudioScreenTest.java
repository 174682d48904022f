/*
 * Drives the audio screen as a person would and checks the effect on AudioService,
 * AudioCacheService and the views. Each step opens the screen or acts on a row, button or menu
 * item, then calls services.run() so that service work and callbacks land before the assertions.
 * Rows are read from the RecyclerView after a forced layout, so row positions are child indices.
 * Play state is told apart by the colour of placeholder shapes. The feed grows by one item on each
 * read, which the refresh check relies on.
 */
package com.mivorio.dev805483.app912635;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * One audio screen (Audio483594) opened from the home screen, the other audio screens being in
 * the build and on the home list. Its playlist has two asset tracks, a remote track, a live stream
 * and a feed, all remote parts served by a loopback HTTP server on the port the arrays name.
 * ServiceHost hands the screen's bindings and started services to real service instances, as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    /**
     * A set port rather than 0: the server must bind this exact port, and setUp fails if it is
     * busy.
     */
    private static final String BASE = "http://127.0.0.1:8089/";

    private HttpServer server;
    /**
     * Counts feed reads. The nth read lists items 1 to n, so the first load shows "Feed track 1"
     * and a refresh adds "Feed track 2".
     */
    private final AtomicInteger feedRequests = new AtomicInteger();
    private Application app;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private ServiceHost services;

    /** The feed has one more item each time it is read, so a refresh gives a longer list. */
    private String feed() {
        int items = feedRequests.incrementAndGet();
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>More</title>");
        for (int i = 1; i <= items; i++) {
            // Each enclosure points back at this server as audio/feedN.wav, which the catch-all
            // handler answers with 4096 bytes.
            rss.append("<item><title>Feed track ").append(i).append("</title><description>d</description>")
                    .append("<enclosure url=\"").append(BASE).append("audio/feed").append(i)
                    .append(".wav\" length=\"4096\" type=\"audio/wav\"/></item>");
        }
        return rss.append("</channel></rss>").toString();
    }

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        // One handler for every path: a path ending in .xml gets the feed, and any other path gets
        // 4096 zero bytes.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".xml") ? feed().getBytes(StandardCharsets.UTF_8) : new byte[4096];
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        // Reported as mounted, so code that checks external storage finds it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source reports a duration of 65,000 ms with no preparation delay; 65,000 ms
        // is the "1:05" checked after the first tap.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        // AsyncTasks run inline on the calling thread, so a feed load finishes inside the call
        // that started it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        services = new ServiceHost();
        audioService = services.audioService;
        cacheService = services.cacheService;
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * The loop does not stop at the first match, so the last row with the title wins. Robolectric
     * only records the click's intent, so the screen is built from that intent, and services.run()
     * connects its bindings before it is returned.
     */
    private Audio483594 openFromHome() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = (ListView) home.findViewById(R.id.home_list);
        String title = app.getString(R.string.Audio483594_activity_title);
        int position = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                position = i;
            }
        }
        assertTrue("the home list shows the screen", position >= 0);
        assertTrue("the other audio screens are listed too",
                list.getCount() >= app.getResources().getStringArray(R.array.home_screens).length);
        shadowOf(list).performItemClick(position);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(Audio483594.class.getName(), intent.getComponent().getClassName());
        Audio483594 screen = Robolectric.buildActivity(Audio483594.class, intent).setup().get();
        services.run();
        return screen;
    }

    private static List<String> rowTitles(Audio483594 screen) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Without a forced measure and layout the RecyclerView has no children. The 4000-pixel
        // height lets every row be laid out unscrolled, so child i is row i.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 4000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private static View row(Audio483594 screen, int position) {
        rowTitles(screen);
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    /** The colour of a placeholder shape: the row's play-state icon is told apart by it. */
    private static int color(Audio483594 screen, int drawable) {
        return ((GradientDrawable) screen.getDrawable(drawable)).getColor().getDefaultColor();
    }

    private static int rowStateColor(Audio483594 screen, int position) {
        ImageView state = (ImageView) row(screen, position).findViewById(R.id.row_play_state);
        return ((GradientDrawable) state.getDrawable()).getColor().getDefaultColor();
    }

    private static String text(Audio483594 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(Audio483594 screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        services.run();
    }

    /** Builds the row's context menu as a long press does and selects the item of a group. */
    private void contextItem(Audio483594 screen, int position, int group) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                chosen = menu.getItem(i);
            }
        }
        if (chosen == null) {
            // The screen handles cache groups it does not put in the menu; the item id is the row.
            RoboMenuItem item = new RoboMenuItem(position);
            item.setGroupId(group);
            chosen = item;
        }
        screen.onContextItemSelected(chosen);
        services.run();
    }

    @Test
    public void listPlaysTracksWithControls() throws Exception {
        Audio483594 screen = openFromHome();
        List<String> titles = rowTitles(screen);
        assertTrue(titles.toString(), titles.contains("Placeholder track 1"));
        assertTrue(titles.toString(), titles.contains("Remote track"));
        assertTrue(titles.toString(), titles.contains("Feed track 1"));

        // Tapping a row plays it: the controls show its title and times, the row its state.
        row(screen, 0).performClick();
        services.run();
        assertEquals(AudioService.PlaybackState.Playing, audioService.getState());
        assertTrue(text(screen, R.id.track_title), text(screen, R.id.track_title).contains("Placeholder track 1"));
        // 65,000 ms shown as minutes and seconds.
        assertEquals("1:05", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, row(screen, 0).findViewById(R.id.row_play_state).getVisibility());
        assertEquals(color(screen, R.drawable.ic_row_playing), rowStateColor(screen, 0));

        click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audioService.getState());
        assertEquals(color(screen, R.drawable.ic_row_paused), rowStateColor(screen, 0));
        click(screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, audioService.getState());

        click(screen, R.id.next);
        assertEquals(1, audioService.getPlaylist().getCurrentIndex());
        assertTrue(text(screen, R.id.track_title).contains("Placeholder track 2"));
        click(screen, R.id.prev);
        assertEquals(0, audioService.getPlaylist().getCurrentIndex());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // With fromUser true, 30,000 ms updates the time label at once; the seek reaches the
        // service only after services.run().
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        assertEquals("0:30", text(screen, R.id.time_current));
        services.run();
        // At least 30,000 ms, since playback may have moved on past the seek point.
        assertTrue(String.valueOf(audioService.getCurrentPosition()), audioService.getCurrentPosition() >= 30000);
    }

    @Test
    public void optionsMenu() throws Exception {
        Audio483594 screen = openFromHome();
        row(screen, 0).performClick();
        services.run();

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getShuffleMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Listening to ") && text.contains("Placeholder track 1"));

        shadowOf(screen).clickMenuItem(R.id.stop);
        services.run();
        assertEquals(AudioService.PlaybackState.Stopped, audioService.getState());
        assertEquals(View.INVISIBLE, row(screen, 0).findViewById(R.id.row_play_state).getVisibility());

        int before = rowTitles(screen).size();
        // A refresh reads the feed a second time, which lists one more item, so the list grows by
        // one row.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        services.run();
        assertEquals(before + 1, rowTitles(screen).size());
        assertTrue(rowTitles(screen).contains("Feed track 2"));
    }

    @Test
    public void contextMenu() throws Exception {
        Audio483594 screen = openFromHome();

        // Group 6 opens a dialog titled with the row's track.
        contextItem(screen, 0, 6);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals("Placeholder track 1", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        dialog.dismiss();

        // With both permissions granted, each of groups 1 to 3 must start exactly one service,
        // SetRingtoneService.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (int group = 1; group <= 3; group++) {
            // Cleared for each group, so the count covers only that item.
            services.started.clear();
            contextItem(screen, 0, group);
            assertEquals(1, services.started.size());
            assertEquals(SetRingtoneService.class.getName(), services.started.get(0).getComponent().getClassName());
        }

        // Keep offline downloads the remote track into the cache; delete removes the file and
        // leaves the track ready to download again.
        String remote = BASE + "audio/remote_track.wav";
        // Row 2 is the remote track: group 12 keeps it offline, and group 19 deletes it again.
        contextItem(screen, 2, 12);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cacheService.getStatus(remote));
        contextItem(screen, 2, 19);
        assertEquals(CacheItem.CacheState.READY, cacheService.getStatus(remote));
    }

    @Test
    public void autoPlayScreenRecreatedDoesNotPlayAgain() throws Exception {
        // The notification opens a screen with the track to play in "AutoPlayTrack".
        Intent intent = new Intent(app, Audio483668.class).putExtra("AutoPlayTrack", 1);
        ActivityController<Audio483668> controller = Robolectric.buildActivity(Audio483668.class, intent).setup();
        services.run();
        assertEquals(AudioService.PlaybackState.Playing, audioService.getState());
        assertEquals(1, audioService.getPlaylist().getCurrentIndex());

        shadowOf(controller.get()).clickMenuItem(R.id.stop);
        services.run();
        assertEquals(AudioService.PlaybackState.Stopped, audioService.getState());

        // Turning the device recreates the screen with the same intent; the request was used.
        controller.recreate();
        services.run();
        assertEquals(AudioService.PlaybackState.Stopped, audioService.getState());
    }
}
