/*
 * Drives AudioCacheService end to end. Each test starts the service with create() and selectFile,
 * asks it to download, cancel or delete, then runs by hand the FileDownloader, AudioCacheSaver or
 * AudioCacheLoader request it recorded, and checks the status, the files and the local broadcasts.
 * Main-looper work runs only when idle() is called, so every check comes after idle() or
 * waitFor(). nextStarted() consumes Robolectric's queue of started services, so the order of those
 * calls matters. Two latches tie the test thread to the slow server handler.
 */
package com.mivorio.dev805483.app912635;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Keeping, cancelling and deleting downloads through AudioCacheService and FileDownloader, with
 * the tracks served from a loopback HTTP server. Robolectric records the services the code
 * starts; the test runs each one the way Android would.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The one name given to registerCache and selectFile, so the service and its restarted copy
     * read and write the same cache map.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * 3 * 1024 * 1024 = 3,145,728 bytes. /slow.mp3 announces twice this, so when halfSent fires
     * the download is exactly half done.
     */
    private static final int TRACK_SIZE = 3 * 1024 * 1024;

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Counted down by the /slow.mp3 handler once its first half is flushed. The cancel waits on it
     * so that it lands in the middle of the download.
     */
    private final CountDownLatch halfSent = new CountDownLatch(1);
    /**
     * Holds the server thread after the first half. tearDown also counts it down, so a test that
     * fails early does not leave the handler waiting the full 10 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Every matching local broadcast, in the order it arrived; received() filters this list by
     * action.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Every controller built, so tearDown can destroy them. A test that destroys one itself
     * removes it from here first, so it is never destroyed twice.
     */
    private final List<ServiceController<AudioCacheService>> cacheServices = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The same call the restart test uses to stand for a new process, so no test sees a cache
        // map left behind by an earlier one.
        AudioCacheService.registerCache(CACHE_FILE, null);
        // Port 0 lets the system pick a free port; base is built from the real port once the
        // server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The announced length becomes the Content-Length, and that is the figure
            // keepsTrackAndReadsCacheBackAfterRestart expects in TOTAL_BYTES.
            exchange.sendResponseHeaders(200, TRACK_SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[TRACK_SIZE]);
            }
        });
        // Status 200 with a text/html type: only the content type shows that this is not audio,
        // and refusesWebPageInPlaceOfTrack expects ERROR for it.
        server.createContext("/page.mp3", exchange -> {
            byte[] page = "<html><body>Not found</body></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        // Sends half of the track, then waits for the test before sending the rest.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Announces 6,291,456 bytes, so the client treats the body as unfinished after the
            // first half.
            exchange.sendResponseHeaders(200, 2L * TRACK_SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[TRACK_SIZE]);
                // Pushes the first half out before blocking, so the client can actually read it
                // while the handler waits.
                out.flush();
                halfSent.countDown();
                // A bounded wait: if release is never counted down, the handler goes on after 10
                // seconds anyway.
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[TRACK_SIZE]);
            } catch (Exception ignored) {
                // the client has gone
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // Receives the downloader's progress and cancel broadcasts and the cache's downloaded and
        // deleted broadcasts. Adding CATEGORY_DEFAULT lets intents that carry that category still
        // match, since every category of an intent must appear in the filter.
        IntentFilter filter = new IntentFilter("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS");
        filter.addAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED");
        filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Each test starts online; only the two offline tests turn the network off.
        setNetwork(true);
    }

    @After
    public void tearDown() {
        // Services are destroyed first, then the receiver is dropped, then the slow handler is
        // freed so that stop(0) can close the server without waiting.
        for (ServiceController<AudioCacheService> c : cacheServices) c.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        release.countDown();
        server.stop(0);
    }

    /**
     * Sets the shadow ConnectivityManager's active network to a connected Wi-Fi network, or to
     * null for no network at all.
     */
    private void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected
            ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
            : null);
    }

    /**
     * Runs everything queued on the main looper, which is where LocalBroadcastManager delivers to
     * the receiver.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next service start recorded for the given class; the ones before it are dropped. */
    private Intent nextStarted(Class<?> service) {
        // Consumes the queue: starts for other classes are lost on the way. With the queue
        // [AudioCacheSaver, FileDownloader], asking for FileDownloader drops the saver. Returns
        // null once the queue is empty.
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (new ComponentName(app, service).equals(intent.getComponent())) return intent;
        }
        return null;
    }

    private List<Intent> received(String action) {
        List<Intent> list = new ArrayList<>();
        for (Intent i : broadcasts) {
            if (action.equals(i.getAction())) list.add(i);
        }
        return list;
    }

    /**
     * Only create() is called, with no start command; selectFile then points the service at
     * CACHE_FILE.
     */
    private AudioCacheService startCacheService() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        cacheServices.add(controller);
        AudioCacheService service = controller.get();
        service.selectFile(CACHE_FILE);
        return service;
    }

    /** Runs the FileDownloader request the cache service has just started, on this thread. */
    private void runDownloader() {
        // Calling onHandleIntent directly means the whole download finishes on this thread before
        // the method returns; idle() then delivers what it broadcast.
        Intent request = nextStarted(FileDownloader.class);
        assertNotNull(request);
        Robolectric.buildService(FileDownloader.class, request).create().get().onHandleIntent(request);
        idle();
    }

    /**
     * Up to 200 rounds of 50 ms, about 10 seconds, with the main looper idled in each round. It
     * fails if the condition is still false at the end. Used where work finishes on another
     * thread.
     */
    private void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void keepsTrackAndReadsCacheBackAfterRestart() {
        String url = base + "/track.mp3";
        AudioCacheService service = startCacheService();
        // True means the download was accepted; until the downloader runs, the status stays
        // QUEUED.
        assertTrue(service.download(url, false));
        assertEquals(CacheItem.CacheState.QUEUED, service.getStatus(url));
        runDownloader();

        List<Intent> progress = received("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS");
        assertFalse(progress.isEmpty());
        Intent last = progress.get(progress.size() - 1);
        // The last progress report must be the whole file: 3,145,728 of 3,145,728 bytes.
        assertEquals(TRACK_SIZE, last.getLongExtra("com.mivorio.dev805483.app912635.extra.PROGRESS_BYTES", 0));
        assertEquals(TRACK_SIZE, last.getLongExtra("com.mivorio.dev805483.app912635.extra.TOTAL_BYTES", 0));
        assertEquals(1, received("com.mivorio.dev805483.app912635.AudioCache.broadcast.DOWNLOADED").size());

        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(url));
        CacheItem item = service.getItem(url);
        assertTrue(item.retained);
        File kept = new File(service.getFilePath(item.fileName));
        assertEquals(TRACK_SIZE, kept.length());

        // The last finished download saves the cache map.
        Intent save = nextStarted(AudioCacheSaver.class);
        assertNotNull(save);
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);

        // A new process: the registry is empty, the map is read back from its file.
        cacheServices.remove(0).destroy();
        AudioCacheService.registerCache(CACHE_FILE, null);
        AudioCacheService restarted = startCacheService();
        // The restarted service's loader runs here on this thread, and idle() lets the loaded map
        // reach the service before the checks.
        Intent load = nextStarted(AudioCacheLoader.class);
        assertNotNull(load);
        Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        idle();
        assertEquals(CacheItem.CacheState.DOWNLOADED, restarted.getStatus(url));
        assertTrue(restarted.isDownloaded(url));
        // The path the restarted service gives for the URL is the same file the first service
        // wrote.
        assertEquals(kept.getPath(), restarted.getFilePath(url));
    }

    @Test
    public void cancelsRunningDownload() throws Exception {
        String url = base + "/slow.mp3";
        AudioCacheService service = startCacheService();
        assertTrue(service.download(url, false));
        Intent request = nextStarted(FileDownloader.class);
        // As on Android: the download runs on the IntentService's worker, the cancel comes to
        // onStartCommand on the main thread, and the stopped service is destroyed.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request).create();
        // startCommand hands the intent to the IntentService, which runs onHandleIntent on its own
        // worker thread, so this returns while the download is still running.
        downloader.startCommand(0, 1);
        assertTrue(halfSent.await(10, TimeUnit.SECONDS));
        // Gives the worker time to take in the first half before the cancel arrives.
        Thread.sleep(200);
        idle();

        // The cancel reaches the downloader as another FileDownloader start, with the CANCEL
        // action.
        service.cancelDownload(url);
        Intent cancel = nextStarted(FileDownloader.class);
        assertEquals("com.mivorio.dev805483.app912635.FileDownloader.action.CANCEL", cancel.getAction());
        // Delivered to the same running instance with startId 2, the way Android routes a second
        // start to a live service.
        downloader.get().onStartCommand(cancel, 0, 2);
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy();
        // Lets the server finish or fail its write, so the worker's blocked read returns and it
        // can clean up.
        release.countDown();
        idle();

        assertEquals(CacheItem.CacheState.CANCELLED, service.getStatus(url));
        File target = new File(service.getFilePath(url));
        // The partial file is removed on the worker thread, so this waits for it rather than
        // checking once.
        waitFor(() -> !new File(target.getPath() + ".part").exists());
        assertFalse(target.exists());
        assertFalse(service.isDownloaded(url));
        assertFalse(received("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED").isEmpty());
    }

    @Test
    public void deletesKeptTrack() throws Exception {
        String url = base + "/track.mp3";
        AudioCacheService service = startCacheService();
        service.download(url, false);
        runDownloader();
        File kept = new File(service.getFilePath(url));
        assertTrue(kept.exists());

        // The screens' name: it must reach the kept download, not Context.deleteFile.
        assertTrue(service.deleteFile(url));
        // Deletion completes asynchronously; the DELETED broadcast marks the end of it.
        waitFor(() -> !received("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED").isEmpty());
        assertFalse(kept.exists());
        assertFalse(service.isDownloaded(url));
        // READY rather than NONE: the track stays known and can be downloaded again.
        assertEquals(CacheItem.CacheState.READY, service.getStatus(url));
    }

    @Test
    public void deletesKeptTrackOfflineAndWhileTheServiceStops() throws Exception {
        String url = base + "/track.mp3";
        AudioCacheService service = startCacheService();
        service.download(url, false);
        runDownloader();
        File kept = new File(service.getFilePath(url));
        assertTrue(kept.exists());

        // A kept file is deleted without the network, and the service may stop before it is gone.
        setNetwork(false);
        assertTrue(service.deleteFile(url));
        // The service is destroyed right after the request, and the file must still go and DELETED
        // must still arrive.
        cacheServices.remove(0).destroy();
        waitFor(() -> !received("com.mivorio.dev805483.app912635.AudioCache.broadcast.DELETED").isEmpty());
        assertFalse(kept.exists());
    }

    @Test
    public void refusesWebPageInPlaceOfTrack() {
        String url = base + "/page.mp3";
        AudioCacheService service = startCacheService();
        assertTrue(service.download(url, false));
        runDownloader();
        // The HTML answer ends in ERROR and leaves no file behind.
        assertEquals(CacheItem.CacheState.ERROR, service.getStatus(url));
        assertFalse(new File(service.getFilePath(url)).exists());
        assertFalse(service.isDownloaded(url));
    }

    @Test
    public void refusesDownloadWithoutNetwork() {
        setNetwork(false);
        String url = base + "/track.mp3";
        AudioCacheService service = startCacheService();
        // False is what makes the episode screens show error_unable_to_start_download.
        assertFalse(service.download(url, false));
        // NONE: the refused URL was never entered in the cache.
        assertEquals(CacheItem.CacheState.NONE, service.getStatus(url));
        // No FileDownloader start was recorded, so no download was started.
        assertNull(nextStarted(FileDownloader.class));
        // A refused download leaves no download notification behind.
        assertNull(shadowOf(service).getLastForegroundNotification());
    }
}
