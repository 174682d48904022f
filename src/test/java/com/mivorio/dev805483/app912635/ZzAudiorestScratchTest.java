package com.mivorio.dev805483.app912635;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ZzAudiorestScratchTest {
    @Test
    public void scratch() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith("7.html") ? "<html><body>12,1,30,100,8,128,Band - Song</body></html>".getBytes(StandardCharsets.UTF_8) : new byte[4096];
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DataSource source = DataSource.toDataSource("http://127.0.0.1:8089/audio/remote_track.wav", new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "ThePlayer");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "TheRecord");
        String[] screens = System.getProperty("screens", "Audio483605,Audio609969,Audio610006,Audio610122,Audio610131,Audio610150").split(",");
        try {
            for (String name : screens) {
                StringBuilder out = new StringBuilder("## " + name + ":");
                try {
                    @SuppressWarnings("unchecked")
                    Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName("com.mivorio.dev805483.app912635." + name);
                    ServiceHost services = new ServiceHost();
                    Activity screen = Robolectric.buildActivity(cls).setup().get();
                    services.run();
                    RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
                    recycler.measure(0, 0);
                    recycler.layout(0, 0, 480, 4000);
                    out.append(" rows=").append(recycler.getChildCount());
                    for (int pos : new int[] {0, 2, 3}) {
                        recycler.measure(0, 0);
                        recycler.layout(0, 0, 480, 4000);
                        View row = recycler.getChildAt(pos);
                        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
                        row.createContextMenu(menu);
                        MenuItem chosen = null;
                        for (int i = 0; i < menu.size(); i++) {
                            if (menu.getItem(i).getGroupId() == 6) {
                                chosen = menu.getItem(i);
                            }
                        }
                        if (chosen == null) {
                            RoboMenuItem item = new RoboMenuItem(pos);
                            item.setGroupId(6);
                            chosen = item;
                        }
                        screen.onContextItemSelected(chosen);
                        services.run();
                        shadowOf(Looper.getMainLooper()).idle();
                        Dialog dialog = ShadowDialog.getLatestDialog();
                        out.append("\n  pos ").append(pos).append(": ");
                        if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                            for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.shoutcast_text}) {
                                TextView t = (TextView) dialog.findViewById(id);
                                out.append(" [").append(t == null ? "-" : (t.getVisibility() == View.VISIBLE ? t.getText().toString().replace('\n', '|') : "gone")).append("]");
                            }
                            dialog.dismiss();
                        } else {
                            out.append("no info dialog; toast=").append(ShadowToast.getTextOfLatestToast()).append(" dialog=").append(dialog);
                        }
                    }
                } catch (Throwable t) {
                    out.append(" FAILED ").append(t);
                    t.printStackTrace();
                }
                System.out.println(out);
            }
        } finally {
            server.stop(0);
        }
    }
}
