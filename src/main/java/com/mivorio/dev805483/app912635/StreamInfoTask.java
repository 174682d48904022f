/*
 * findInfo fetches and parses the status page. It returns a filled TrackInfo2, returns null when
 * the task was cancelled, or returns fail(code, error), which TrackInfoTask handles. The nested
 * interfaces are adapters: their default methods turn TrackInfoTask's onTaskResult, onTaskFailed
 * or onTaskCancelled into the names and parameter types one screen expects. Results reach screens
 * as TrackInfo2.statusOf(info), so a screen overrides only the methods it uses.
 */
package com.mivorio.dev805483.app912635;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast status page, /7.html on the stream's server, which holds
 * "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE".
 * execute(url) with the stream's URL. When the page can't be had the listener is told the URL
 * and a code: the HTTP status when the server answered with another one, -1 when the server
 * could not be read, -3 when the page is no status page; the screens remember the URL for -1
 * and -3 and don't ask again.
 */
public class StreamInfoTask extends TrackInfoTask<String> {

    /**
     * Used when the page can't be fetched or read, including a null or malformed URL, a timeout or
     * a runtime error.
     */
    public static final int ERROR_UNREACHABLE = -1;
    /**
     * Used when the page has fewer than seven comma-separated parts or one of its first six parts
     * isn't a number.
     */
    public static final int ERROR_NOT_A_STATUS_PAGE = -3;

    /** Taken by screens under one name with different methods; a screen implements one set. */
    public interface Listener extends Client {
        default void onStreamInfo(TrackInfo2 info) {
        }

        default void onStreamInfo(StreamInfo info) {
        }

        default void onStreamInfo(TrackInfo info) {
        }

        default void onStreamInfoReady(TrackInfo2 info) {
        }

        default void onStreamInfoReady(StreamInfo info) {
        }

        default void onTrackInfoLoaded(TrackInfo2 info) {
        }

        default void onTrackInfo(StreamTrackInfo info) {
        }

        default void onMetadata(StreamMetadata info) {
        }

        /**
         * By default a failure is also reported as an empty result with a null task, so the
         * screen's result methods run with empty info.
         */
        default void onError(String message) {
            onTaskResult(null, TrackInfo2.empty());
        }

        /** Told the URL and code when the status page can't be had, before the empty info. */
        default void onResponse(String url, int code) {
        }

        default void onStatus(String url, int code) {
        }

        default void onResult(String url, int code) {
        }

        default void onCancel() {
        }

        @Override
        default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
            // All eight methods run on every result with statusOf(info). The casts choose among
            // the overloads of onStreamInfo and onStreamInfoReady.
            onStreamInfo(TrackInfo2.statusOf(info));
            onStreamInfo((StreamInfo) TrackInfo2.statusOf(info));
            onStreamInfo((TrackInfo) TrackInfo2.statusOf(info));
            onStreamInfoReady(TrackInfo2.statusOf(info));
            onStreamInfoReady((StreamInfo) TrackInfo2.statusOf(info));
            onTrackInfoLoaded(TrackInfo2.statusOf(info));
            onTrackInfo((StreamTrackInfo) TrackInfo2.statusOf(info));
            onMetadata((StreamMetadata) TrackInfo2.statusOf(info));
        }

        @Override
        default void onTaskFailed(TrackInfoTask task, String url, int code, Exception error) {
            // The three url-and-code methods run first, then onError; with the default onError,
            // the empty info follows.
            onResponse(url, code);
            onStatus(url, code);
            onResult(url, code);
            onError(error.getMessage());
        }

        @Override
        default void onTaskCancelled(TrackInfoTask task) {
            onCancel();
        }
    }

    /** Taken by screens under one name with different methods; a screen implements one set. */
    public interface Callback extends Client {
        default void onResult(TrackInfo info) {
        }

        default void onStreamInfo(TrackInfo2 info) {
        }

        default void onTrackInfo(TrackInfo2 info) {
        }

        @Override
        default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
            // The three methods run in this order and get the same value.
            onResult(TrackInfo2.statusOf(info));
            onStreamInfo(TrackInfo2.statusOf(info));
            onTrackInfo(TrackInfo2.statusOf(info));
        }
    }

    /** Taken by screens under one name with different methods; a screen implements one set. */
    public interface StreamInfoCallback extends Client {
        default void onResult(TrackInfo2 info) {
        }

        default void onStreamInfo(String url, Uri uri, TrackInfo2 info) {
        }

        default void onCancel() {
        }

        @Override
        default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
            onResult(TrackInfo2.statusOf(info));
            // A null task, or a task whose url was never set, gives null for both url and uri
            // instead of parsing.
            String url = task == null ? null : task.url;
            onStreamInfo(url, url == null ? null : Uri.parse(url), TrackInfo2.statusOf(info));
        }

        @Override
        default void onTaskCancelled(TrackInfoTask task) {
            onCancel();
        }
    }

    public interface TrackInfoListener extends Client {
        void onTrackInfoReady(AudioItem item, TrackInfo2 info);

        void onNoTrackInfo(AudioItem item);

        @Override
        default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
            // The item is taken from the task through itemOf.
            onTrackInfoReady(itemOf(task), TrackInfo2.statusOf(info));
        }

        @Override
        default void onTaskFailed(TrackInfoTask task, String url, int code, Exception error) {
            // Every failure becomes onNoTrackInfo, whatever its code; the url, code and error are
            // dropped.
            onNoTrackInfo(itemOf(task));
        }
    }

    /** TrackInfoTask.TrackInfoTaskCallback under the names one screen uses. */
    public interface StreamInfoTaskCallback extends TrackInfoTaskCallback {
        void streamInfoRetrieved(TrackInfo2 info);

        void streamInfoFailed(String message);

        void streamInfoCancelled();

        @Override
        default void trackInfoRetrieved(TrackInfo2 info) {
            streamInfoRetrieved(info);
        }

        @Override
        default void trackInfoFailed(String message) {
            streamInfoFailed(message);
        }

        @Override
        default void trackInfoCancelled() {
            streamInfoCancelled();
        }
    }

    /** TrackInfoTask.TrackDescriptionHandler under the name one screen uses. */
    public interface TrackTitleHandler extends TrackDescriptionHandler {
    }

    /** TrackInfoTask.TrackInfoTaskListener under the names and types one screen uses. */
    public interface StreamInfoTaskListener extends TrackInfoTaskListener {
        void taskStarting(StreamInfoTask task);

        void taskFinished(StreamInfoTask task, TrackInfo2 info);

        void taskCancelled(StreamInfoTask task);

        @Override
        default void taskStarting(TrackInfoTask task) {
            // The casts expect a StreamInfoTask and a TrackInfo2; any other type throws
            // ClassCastException.
            taskStarting((StreamInfoTask) task);
        }

        @Override
        default void taskFinished(TrackInfoTask task, TrackInfo info) {
            taskFinished((StreamInfoTask) task, (TrackInfo2) info);
        }

        @Override
        default void taskCancelled(TrackInfoTask task) {
            taskCancelled((StreamInfoTask) task);
        }
    }

    /** TrackInfoTask.Receiver under the name one screen uses. */
    public interface Receiver extends TrackInfoTask.Receiver {
        void onReceiveStreamInfo(TrackInfo info);

        @Override
        default void onReceiveTrackInfo(TrackInfo info) {
            // Forwards the info to the screen's method unchanged.
            onReceiveStreamInfo(info);
        }
    }

    public interface ShoutcastCallback extends Client {
        void onTaskComplete(AudioItem item, TrackInfo2 info);

        @Override
        default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
            // Sends the task's item together with statusOf(info).
            onTaskComplete(itemOf(task), TrackInfo2.statusOf(info));
        }
    }

    public interface StreamInfoOutput extends Client {
        void timeReceived(TrackInfo2 info);

        @Override
        default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
            timeReceived(TrackInfo2.statusOf(info));
        }
    }

    /**
     * TrackInfo2Callback under the name one screen uses; told of the failure first (the URL is
     * remembered), then handed the empty info.
     */
    public interface StreamInfoTaskHandler extends TrackInfo2Callback {
        void onStreamInfo(String url, TrackInfo2 info);

        void onStreamInfoError(String url, Exception error);

        @Override
        default void processResponse(String url, TrackInfo2 info) {
            onStreamInfo(url, info);
        }

        @Override
        default void onTaskFailed(TrackInfoTask task, String url, int code, Exception error) {
            // onStreamInfoError runs first, then TrackInfo2Callback's own handling.
            onStreamInfoError(url, error);
            TrackInfo2Callback.super.onTaskFailed(task, url, code, error);
        }
    }

    /** The top-level DownloadListener2 under the names some screens' listener classes take it by. */
    public interface DownloadListener2 extends com.mivorio.dev805483.app912635.DownloadListener2 {
    }

    /**
     * ResultListener and StreamInfoListener add nothing to the top-level DownloadListener2.
     */
    public interface ResultListener extends com.mivorio.dev805483.app912635.DownloadListener2 {
    }

    public interface StreamInfoListener extends com.mivorio.dev805483.app912635.DownloadListener2 {
    }

    public StreamInfoTask(Client listener) {
        super(listener);
    }

    public StreamInfoTask(Client listener, AudioItem item) {
        super(listener, item);
    }

    @Override
    protected TrackInfo2 findInfo(String url) {
        // The url is stored first, so it is set even when fetching fails; StreamInfoCallback reads
        // it.
        this.url = url;
        String page;
        try {
            URL stream = new URL(url);
            // Only the protocol, host and port are kept, and the path and query are replaced. For
            // example, a stream on port 8000 with path /live gives the same host and port with
            // path /7.html. A URL without a port gives -1, which selects the default port.
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
            try {
                // The server gives the status page only to what looks like a browser.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                // Connecting and reading are each limited to 10 seconds; a timeout is an
                // IOException and becomes ERROR_UNREACHABLE.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                int response = connection.getResponseCode();
                // Any status other than 200, including other 2xx codes, is reported with that
                // status as the code.
                if (response != HttpURLConnection.HTTP_OK) {
                    // fail is called inside the try, so the finally still disconnects.
                    return fail(response, new IOException("HTTP " + response + " for " + statusPage));
                }
                page = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return fail(ERROR_UNREACHABLE, e);
        }
        // Checked after the network work, so a cancelled task returns null without parsing or
        // reporting.
        if (isCancelled()) {
            return null;
        }
        // Tags are stripped first, then the text is split into at most seven parts, so commas in
        // the song title stay in fields[6]. Example: "<body>5,1,9,100,4,128,A, B</body>" gives 5,
        // 1, 9, 100, 4 and 128, with the song "A, B".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven parts, for example an ordinary page without commas, means the page is
        // not a status page.
        if (fields.length < 7) {
            return fail(ERROR_NOT_A_STATUS_PAGE, new IOException("Not a status page: " + url));
        }
        TrackInfo2 info = new TrackInfo2();
        try {
            // fields[1] is passed first, then fields[0], then fields 2 to 5 and the title. In the
            // example setStream gets 1, 5, 9, 100, 4, 128 and "A, B".
            info.setStream(Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            // A non-numeric or empty part among the first six counts as a page that isn't a status
            // page.
            return fail(ERROR_NOT_A_STATUS_PAGE, e);
        }
        return info;
    }

    /**
     * Reads the whole body into memory and closes the stream in every case.
     */
    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Bytes that are not valid UTF-8 are replaced instead of causing a failure.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
