/*
 * Launches one screen of the app in a Robolectric test and dumps what it shows. The launch intent
 * comes from the package manager or from the screen system property. A local HTTP server with
 * placeholder content and a ServiceHost are set up before the activity, and the services are run
 * until they settle after it. Only then is the decor view walked for texts and drawn into a
 * bitmap. The server is stopped before that output, so it serves only the loading done during
 * setup and the service run.
 */
package com.mivorio.dev805483.app912635;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app under Robolectric as Android would start it (the Application from the manifest, then
 * the manifest's launcher activity, or the screen named by -Dscreen=ClassName), prints the texts the screen shows
 * and writes a picture of it to target/screen-NAME.png. Run: mvn -q test -Dtest=Start [-Dscreen=...]
 * The screens' remote placeholder content (feeds, tracks, pages on http://127.0.0.1:8089/) is served for the run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        // An empty property means the launcher activity; a name containing a dot is taken as fully
        // qualified, otherwise it is resolved in this test's package.
        String screen = System.getProperty("screen", "");
        Intent intent;
        if (screen.isEmpty()) {
            intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        } else {
            intent = new Intent().setClassName(RuntimeEnvironment.getApplication(),
                    screen.contains(".") ? screen : getClass().getPackage().getName() + "." + screen);
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        HttpServer server = serve();
        // Created before the activity so its service bindings are registered when the activity
        // binds during setup.
        ServiceHost services = new ServiceHost();
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Delivers started-service intents and idles the main looper, so asynchronous results
        // reach the screen before it is captured.
        services.run();
        if (server != null) {
            server.stop(0);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + cls.getSimpleName() + " ==");
        printTexts(root);
        // The bitmap takes the decor view's laid-out size, so the picture covers the whole window.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", "screen-" + cls.getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + png.getAbsolutePath());
    }

    /** A feed of two episodes, a small page, and silence for any track; null when the port is taken. */
    private static HttpServer serve() throws IOException {
        HttpServer server;
        try {
            // The port is fixed because the screens' placeholder content points at it; a backlog
            // of 0 leaves the queue length to the system default.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        } catch (IOException taken) {
            // Any failure to bind, such as the port already being in use, yields no server, and
            // the caller then skips stopping it.
            return null;
        }
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Default body of 4096 zero bytes, the length each feed enclosure declares, served for
            // every path that ends in neither .xml nor .html.
            byte[] body = new byte[4096];
            if (path.endsWith(".xml")) {
                StringBuilder rss = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed</title>");
                for (int i = 1; i <= 2; i++) {
                    // Each item's enclosure points back at this server, so fetching an episode
                    // falls through to the default body.
                    rss.append("<item><title>Episode ").append(i).append("</title><pubDate>Mon, 0").append(i * 7 - 6)
                            .append(" Jun 2020 10:00:00 GMT</pubDate><description>Placeholder episode ").append(i)
                            .append("</description><enclosure url=\"http://127.0.0.1:8089/audio/episode").append(i)
                            .append(".wav\" length=\"4096\" type=\"audio/wav\"/></item>");
                }
                body = rss.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.endsWith(".html")) {
                body = "<html><body><h1>Placeholder page</h1></body></html>".getBytes(StandardCharsets.UTF_8);
            }
            // The exact length is declared up front, and the whole body is then written before the
            // stream closes.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    private static void printTexts(View view) {
        // A view that is invisible or gone is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and other TextView subclasses print too, depth-first in child order; empty texts
        // are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
