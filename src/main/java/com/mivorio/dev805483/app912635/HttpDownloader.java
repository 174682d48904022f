/*
 * One blocking call does the whole transfer. It checks status and content type before reading any
 * body, reports the size and chunked progress to an optional callback, and streams into a side
 * file that replaces the destination only after a full read. The connection is always
 * disconnected, whatever the outcome.
 */
package com.mivorio.dev805483.app912635;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL over HTTP into a file, for FileDownloader.
 */
public final class HttpDownloader {

    /**
     * Told the size of the download and, every getChunkSize() bytes, how far it has come.
     */
    public interface ProgressCallback {
        /**
         * Progress is reported each time at least this many bytes have arrived since the last
         * report; zero or less reports after every read.
         */
        int getChunkSize();

        /**
         * @return true to stop the download
         */
        boolean onProgress(long progressBytes);

        /**
         * Called once before any progress, with 0 when the length is missing or unreadable.
         */
        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader() {
    }

    /**
     * Downloads fromUri into destFile. The body is written to a ".part" file beside destFile,
     * which is renamed when complete. A stop asked by the callback deletes the partial file and
     * returns normally. A response whose content type is one of unacceptableMimeTypes, an HTTP
     * error status or an I/O failure throws IOException with a message.
     */
    public static void download(String fromUri, File destFile, String acceptHeader,
        Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            connection.setInstanceFollowRedirects(true);
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
            // getResponseCode sends the request; codes from 400 up fail before any file is
            // touched.
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters are cut off and the case is folded: "Text/HTML; charset=utf-8" gives
                // "text/html".
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                    }
                }
            }
            long totalBytes = 0;
            String length = connection.getHeaderField("Content-Length");
            if (length != null) {
                try {
                    totalBytes = Long.parseLong(length.trim());
                } catch (NumberFormatException ignored) {
                    totalBytes = 0;
                }
            }
            if (callback != null) callback.setTotalBytes(totalBytes);

            // Partial data goes to destFile.part, so destFile never holds a half-written body.
            File partFile = new File(destFile.getPath() + ".part");
            boolean stopped = false;
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(partFile);
                try {
                    byte[] buffer = new byte[64 * 1024];
                    long progressBytes = 0;
                    long reportedBytes = 0;
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        progressBytes += n;
                        // Example with 64 KiB reads and a chunk of 100000: no report at 65536, a
                        // report at 131072, the next at 262144.
                        if (callback != null && progressBytes - reportedBytes >= callback.getChunkSize()) {
                            reportedBytes = progressBytes;
                            if (callback.onProgress(progressBytes)) {
                                stopped = true;
                                break;
                            }
                        }
                    }
                    // The last report gives the full size.
                    if (!stopped && callback != null && progressBytes != reportedBytes) {
                        // The final byte count is reported only if the loop has not already
                        // reported it; a stop asked here still discards the file.
                        stopped = callback.onProgress(progressBytes);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            // A stop leaves destFile as it was and returns without an exception, so callers can
            // tell it apart only through their own callback.
            if (stopped) {
                partFile.delete();
                return;
            }
            // File.renameTo may fail onto an existing file on some platforms, so the old file is
            // removed first; if that fails, the new data is dropped.
            if (destFile.exists() && !destFile.delete()) {
                partFile.delete();
                throw new IOException("Unable to replace " + destFile.getPath());
            }
            if (!partFile.renameTo(destFile)) {
                partFile.delete();
                throw new IOException("Unable to write " + destFile.getPath());
            }
        } finally {
            connection.disconnect();
        }
    }
}
