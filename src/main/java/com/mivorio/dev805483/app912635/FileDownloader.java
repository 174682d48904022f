/*
 * Downloads files requested by intents on the IntentService worker thread and reports each stage
 * as a local broadcast. onHandleIntent reads the source URI, destination, headers and flags from
 * the intent's extras and calls downloadFile, which holds a wifi lock while HttpDownloader writes
 * the file. The DOWNLOADING, PROGRESS, DOWNLOADED, ERROR and CANCELLED broadcasts all carry the
 * request's own extras. A cancel request is handled in onStartCommand, which sets the cancelled
 * flag and the current ProgressListener's flag; the listener hands that flag back to
 * HttpDownloader on every progress callback. broadcastManager is set in onCreate, before any
 * intent is handled.
 */
package com.mivorio.dev805483.app912635;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Set in onCreate; every broadcast method depends on it.
     */
    LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;
    /**
     * fromUri and timestamp describe the request being processed, so onStartCommand can match a
     * cancel against it from another thread.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the resolved destination file, or null when either argument is null or the download
     * throws an IOException, in which case ERROR has already been broadcast. When overwrite is
     * false and the file exists, it returns that file without downloading.
     */
    private File downloadFile(String fromUri, final String toPath, String acceptHeader,
        Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        File destFile = null;
        if (fromUri == null || toPath == null) return destFile;

        // Determine destination filename if directory given
        destFile = new File(toPath);
        if (destFile.isDirectory()) {
            // guessFileName builds a name from the last path segment of the URI, so a URI ending
            // in data.zip gives data.zip inside the directory. A null name throws an unchecked
            // exception that is not caught here.
            String filename = URLUtil.guessFileName(fromUri, (String)null, null);
            if (filename == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            destFile = new File(destFile, filename);
        }

        // Return if file exists and no overwrite
        if (!overwrite && destFile.exists()) return destFile;

        // Get wifi lock
        WifiManager.WifiLock wifiLock = null;
        WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        // Download
        try {
            // Get wifi lock
            if (wifiLock != null) {
                // With reference counting off, the single release in finally frees the lock
                // however many times it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // If acquiring the lock is not supported, the download still runs without it.
                    e.printStackTrace();
                }
            }

            // Broadcast that we are starting
            final String path = destFile.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Copying the caller's extras lets receivers match this broadcast to their own
            // request.
            if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
            intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivorio.dev805483.app912635.extra.TO_PATH", path);
            this.broadcastManager.sendBroadcast(intent);

            // Perform download
            progressListener = new ProgressListener(fromUri, new Intent(originalIntent));
            HttpDownloader.download(fromUri, destFile, acceptHeader, unacceptableMimeTypes, progressListener);
        } catch (IOException e) {
            e.printStackTrace();
            // Only IOException is caught here, and it turns into an ERROR broadcast and a null
            // result, so onHandleIntent sends no DOWNLOADED for it.
            broadcastError(fromUri, e.getMessage(), originalIntent);
            destFile = null;
        } finally {
            // Clean up
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        }

        return destFile;
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", fromUri);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String error, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev805483.app912635.extra.ERROR_MESSAGE", error);
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the running listener, so an unfinished download sees
        // cancellation at its next progress callback.
        this.cancelled = true;
        if (this.progressListener != null) this.progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel actions are fully handled in onStartCommand
        if ("com.mivorio.dev805483.app912635.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        // Get parameters from intent
        this.fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
        // A timestamp of 0 means none was given, and onStartCommand then cancels without comparing
        // timestamps.
        this.timestamp = intent.getLongExtra("com.mivorio.dev805483.app912635.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev805483.app912635.extra.UNACCEPTABLE_MIME_TYPES");
        // Existing files are overwritten unless the caller passes false.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev805483.app912635.extra.OVERWRITE", true);

        // Catch invalid parameters
        if (this.fromUri == null || toPath == null) {
            // FROM_URI in this ERROR broadcast may be null when the URI itself was missing.
            broadcastError(this.fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Download
        File destFile = downloadFile(this.fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before destFile, so a cancelled request reports CANCELLED and never DOWNLOADED,
        // even if a file was returned.
        if (this.cancelled) {
            broadcastCancelled(this.fromUri, intent);
            return;
        }
        // A null destFile means ERROR was already broadcast, so nothing more is sent.
        if (destFile != null) {
            String fromUri = this.fromUri;
            final String toPathUpdated = destFile.getAbsolutePath();

            // Broadcast we are done
            Intent i = new Intent();
            i.setAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.DOWNLOADED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) i.putExtras(intent.getExtras());
            i.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", fromUri);
            i.putExtra("com.mivorio.dev805483.app912635.extra.TO_PATH", toPathUpdated);
            this.broadcastManager.sendBroadcast(i);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle our cancel action
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev805483.app912635.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev805483.app912635.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.mivorio.dev805483.app912635.extra.TIMESTAMP", 0);
                // Cancels when either timestamp is missing or the cancel is not older than the
                // current request; a cancel stamped 100 against a request stamped 150 gives 100 >=
                // 150, false, so the newer request keeps running.
                boolean doCancel = (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp ? true : false);
                // A null FROM_URI cancels whatever is running, an empty one cancels nothing, and
                // any other value must equal the current URI and pass the timestamp test.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && doCancel)) {
                    // Set flag that we are cancelled
                    this.cancelled = true;
                    if (this.progressListener != null) this.progressListener.cancelled = true;

                    // Broadcast that we are cancelled
                    broadcastCancelled(this.fromUri, intent);

                    // Stop service
                    stopSelf();
                }
            }
        }

        // The superclass queues every intent, so cancel intents also reach onHandleIntent later,
        // where they are skipped.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Turns HttpDownloader progress callbacks into PROGRESS broadcasts and returns the cancel flag
     * that the service sets from outside.
     */
    final class ProgressListener implements HttpDownloader.ProgressCallback {
        private String fromUri;
        private Intent originalIntent;
        /**
         * Stays 0 until HttpDownloader calls setTotalBytes, so PROGRESS broadcasts may report a
         * total of 0.
         */
        private long totalBytes;
        boolean cancelled;

        // Constructor
        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        // 5% of the total size, at least 2 MB
        @Override
        public final int getChunkSize() {
            // For 100 MB the 5% share is 5 MB, which is used; for 10 MB it is 0.5 MB, so the 2 MB
            // floor applies, as it does when the total is still 0.
            return java.lang.Math.max((int)(totalBytes * .05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // No PROGRESS broadcast is sent once the download is cancelled.
            if (!this.cancelled) {
                FileDownloader downloader = FileDownloader.this;
                String fromUri = this.fromUri;
                long totalBytes = this.totalBytes;
                Intent originalIntent = this.originalIntent;
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev805483.app912635.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
                intent.putExtra("com.mivorio.dev805483.app912635.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev805483.app912635.extra.PROGRESS_BYTES", progressBytes);
                intent.putExtra("com.mivorio.dev805483.app912635.extra.TOTAL_BYTES", totalBytes);
                downloader.broadcastManager.sendBroadcast(intent);
            }
            // Returns true once cancelled, which is the signal HttpDownloader receives.
            return this.cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Read by getChunkSize and put into each later PROGRESS broadcast.
            this.totalBytes = totalBytes;
        }
    }
}
