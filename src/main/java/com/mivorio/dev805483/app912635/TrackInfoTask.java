/*
 * Runs one lookup on a background thread and reports it to one Client on the UI thread.
 * onPreExecute tells onTaskStarted; doInBackground hands the first execute argument to the
 * subclass's findInfo. onPostExecute sends a non-null result to onTaskResult, or sends the code
 * and cause stored by fail to onTaskFailed when the result is null. A cancelled task reports only
 * through onTaskCancelled. Subclasses that read file tags use findTags, which wraps
 * MediaMetadataRetriever and marks the result as tags. The nested interfaces are adapters that
 * route Client's calls to their own method names, mostly after applying TrackInfo2.statusOf.
 */
package com.mivorio.dev805483.app912635;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.function.Consumer;

/**
 * A task that finds out about one track for the track-info dialog: StreamInfoTask reads a live
 * stream's SHOUTcast status page, AssetInfoTask and RemoteInfoTask read the tags of an asset or
 * a remote file. The screens hold any of them in a field of this type; they start it with
 * execute(x) and stop it with cancel(true). A task hands what it found, on the UI thread, to
 * the listener it was made with; every listener type the screens use is a Client, which maps
 * the task's result, failure, start and cancellation onto the methods of that type. A screen
 * may also give the task the AudioItem it asks about; listener methods that take an item get it.
 * A file's tags go to the methods that read tags; the methods that read a stream's status get
 * the empty info for a file (see TrackInfo2.statusOf).
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfo2> {

    /**
     * What a task talks to. onTaskResult gets the info found; onTaskFailed is told when none
     * could be had (the URL asked for, a code and the cause) and, unless a listener type says
     * otherwise, hands on TrackInfo2.empty() as the result.
     */
    public interface Client {
        /**
         * The only abstract method, so a plain Client can be a lambda. Under the defaults a
         * failure shows up here as TrackInfo2.empty().
         */
        void onTaskResult(TrackInfoTask task, TrackInfo2 info);

        /**
         * Subinterfaces that override this receive the failure itself; those that don't see a
         * failure as a result equal to TrackInfo2.empty().
         */
        default void onTaskFailed(TrackInfoTask task, String url, int code, Exception error) {
            onTaskResult(task, TrackInfo2.empty());
        }

        default void onTaskStarted(TrackInfoTask task) {
        }

        default void onTaskCancelled(TrackInfoTask task) {
        }
    }

    /** Taken by screens under one name with different methods; a screen implements one set. */
    public interface Listener extends Client {
        default void onTrackInfo(TrackInfo2 info) {
        }

        default void onTrackInfo(StreamInfo info) {
        }

        default void onTrackInfo(StreamMetadata info) {
        }

        default void onTrackInfo(TrackInfo info) {
        }

        default void onTrackInfo(String url, TrackInfo2 info) {
        }

        default void onTrackInfoLoaded(TrackInfo2 info) {
        }

        default void onTrackInfoReady(TrackInfo2 info) {
        }

        default void onTrackInfoReady(TrackInfo info) {
        }

        default void onInfoAvailable(TrackInfo2 info) {
        }

        default void onPostExecute(TrackInfo2 info) {
        }

        default void onTrackInfo(String title, String album, String artist, String year) {
        }

        default void onTrackInfoLoaded(String title, String album, String artist, String year) {
        }

        default void onTrackInfoReady(String title, String album, String artist, String year) {
        }

        default void onInfoReady(String title, String album, String artist, String year) {
        }

        default void onTrackInfo(String album, String artist, String year) {
        }

        /**
         * Default failure chain: onTaskFailed calls onError, onError calls onInfoUnavailable, and
         * that calls onTaskResult(null, empty). Every method gets the empty info, and the
         * url-taking overload gets a null url.
         */
        default void onError(String url, Exception error) {
            onInfoUnavailable(url);
        }

        default void onInfoUnavailable(String url) {
            onTaskResult(null, TrackInfo2.empty());
        }

        default void onStart() {
        }

        default void onCancelled() {
        }

        default void onProgressUpdate(double progress) {
        }

        @Override
        default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
            // All the info-taking methods get this status view. The casts only choose an overload
            // and pass the same object.
            TrackInfo2 status = TrackInfo2.statusOf(info);
            onTrackInfo(status);
            onTrackInfo((StreamInfo) status);
            onTrackInfo((StreamMetadata) status);
            onTrackInfo((TrackInfo) status);
            onTrackInfo(task == null ? null : task.url, status);
            onTrackInfoLoaded(status);
            onTrackInfoReady(status);
            onTrackInfoReady((TrackInfo) status);
            onInfoAvailable(status);
            onPostExecute(status);
            // The string methods read the raw info, so a file's tags still reach them. Example:
            // for a file titled "A", onTrackInfo(TrackInfo2) gets the empty info with title "",
            // while onTrackInfo("A", album, artist, year) gets the real tags.
            onTrackInfo(info.title, info.album, info.artist, info.year);
            onTrackInfoLoaded(info.title, info.album, info.artist, info.year);
            onTrackInfoReady(info.title, info.album, info.artist, info.year);
            onInfoReady(info.title, info.album, info.artist, info.year);
            // The three-argument form leaves out the title.
            onTrackInfo(info.album, info.artist, info.year);
        }

        @Override
        default void onTaskFailed(TrackInfoTask task, String url, int code, Exception error) {
            onError(url, error);
        }

        @Override
        default void onTaskStarted(TrackInfoTask task) {
            onStart();
        }

        @Override
        default void onTaskCancelled(TrackInfoTask task) {
            onCancelled();
        }
    }

    /** Taken by screens under one name with different methods; a screen implements one set. */
    public interface Callback extends Client {
        default void onTrackInfo(TrackInfo2 info) {
        }

        default void onTrackInfo(DownloadResult info) {
        }

        default void onTrackInfo(String title, String album, String artist, String year) {
        }

        default void onTrackInfoLoaded(TrackInfo2 info) {
        }

        default void onResult(TrackInfo2 info) {
        }

        default void handleTrackInfo(AudioItem item, DownloadResult info) {
        }

        /** Every other method of the set gets the info through here; null means none was had. */
        default void taskComplete(boolean cancelled, DownloadResult info) {
            if (!cancelled) {
                // null means no info was found. The cast requires any non-null DownloadResult
                // passed here to be a TrackInfo2, as every result the task delivers is.
                TrackInfo2 found = info != null ? (TrackInfo2) info : TrackInfo2.empty();
                TrackInfo2 status = TrackInfo2.statusOf(found);
                onTrackInfo(status);
                onTrackInfo((DownloadResult) status);
                onTrackInfo(found.title, found.album, found.artist, found.year);
                onTrackInfoLoaded(status);
                // onResult is the only info method here that gets the raw info, tags included.
                onResult(found);
                // No item is passed on this path, even when the task had one.
                handleTrackInfo(null, status);
            }
        }

        default void onTrackInfoError() {
            taskComplete(false, null);
        }

        default void onCancel() {
        }

        @Override
        default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
            taskComplete(false, info);
        }

        @Override
        default void onTaskFailed(TrackInfoTask task, String url, int code, Exception error) {
            onTrackInfoError();
        }

        @Override
        default void onTaskCancelled(TrackInfoTask task) {
            onCancel();
            // Runs after onCancel. With cancelled true the default taskComplete delivers nothing,
            // but an override still sees the call.
            taskComplete(true, null);
        }
    }

    /** Taken by screens under one name with different methods; a screen implements one set. */
    public interface TrackInfoCallback extends Client {
        default void showTrackInfo(TrackInfo2 info) {
        }

        default void onComplete(TrackInfo2 info, boolean ok) {
        }

        default void onTaskComplete(AudioItem item, TrackInfo2 info) {
        }

        default void onTrackInfo(String url, TrackInfo info) {
        }

        default void onArtworkResourceId(String url, int resId) {
        }

        default void onArtworkUri(String url, String artworkUri) {
        }

        /**
         * Inside TrackInfoTask the plain name TrackInfoCallback means this nested type. Its
         * failures arrive through Client's default as the empty info.
         */
        @Override
        default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
            TrackInfo2 status = TrackInfo2.statusOf(info);
            showTrackInfo(status);
            // ok is false both on failure and for a file's tags, since statusOf maps tags to the
            // empty info.
            onComplete(status, status != TrackInfo2.empty());
            onTaskComplete(itemOf(task), status);
            // Gets the raw info. A null task gives a null url.
            onTrackInfo(task == null ? null : task.url, info);
        }
    }

    /** Taken by screens under one name with different methods; a screen implements one set. */
    public interface TrackInfoListener extends Client {
        default void onTrackInfoReceived(TrackInfo2 info) {
        }

        default void onTrackInfoComplete(DownloadResult info) {
        }

        default void success(TrackInfo2 info) {
        }

        /**
         * onTaskFailed calls this with the task's code and message. The default then delivers the
         * empty info with no task.
         */
        default void error(int code, String message) {
            onTaskResult(null, TrackInfo2.empty());
        }

        /**
         * Inside TrackInfoTask the plain name TrackInfoListener means this nested type, not the
         * package-level interface.
         */
        @Override
        default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
            TrackInfo2 status = TrackInfo2.statusOf(info);
            onTrackInfoReceived(status);
            onTrackInfoComplete(status);
            success(status);
        }

        @Override
        default void onTaskFailed(TrackInfoTask task, String url, int code, Exception error) {
            error(code, error.getMessage());
        }
    }

    public interface TrackInfoTaskCallbacks extends Client {
        void onInfoReady(StreamInfo info);

        void onError();

        @Override
        default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
            // A failure goes to onError alone and does not reach onInfoReady through this type's
            // defaults.
            onInfoReady(TrackInfo2.statusOf(info));
        }

        @Override
        default void onTaskFailed(TrackInfoTask task, String url, int code, Exception error) {
            onError();
        }
    }

    public interface TrackInfoResult extends Client {
        void onTrackInfoLoaded(AudioItem item, TrackInfo info);

        void onTrackInfoLoadError(AudioItem item, String message);

        /**
         * Inside TrackInfoTask this name means this interface, not the TrackInfoResult class. Both
         * callbacks get the task's item, which is null if none was given.
         */
        @Override
        default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
            onTrackInfoLoaded(itemOf(task), TrackInfo2.statusOf(info));
        }

        @Override
        default void onTaskFailed(TrackInfoTask task, String url, int code, Exception error) {
            onTrackInfoLoadError(itemOf(task), error.getMessage());
        }
    }

    public interface Hosts extends Client {
        void onFinishTrackInfo(TrackInfo2 info);

        void failedTrackInfo(TrackInfo2 info);

        @Override
        default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
            onFinishTrackInfo(TrackInfo2.statusOf(info));
        }

        @Override
        default void onTaskFailed(TrackInfoTask task, String url, int code, Exception error) {
            // A failure goes to its own method, which still receives the empty info.
            failedTrackInfo(TrackInfo2.empty());
        }
    }

    public interface Task extends Client {
        void onPreExecute();

        void onPostExecute(TrackInfo2 info);

        void onCancelled();

        /**
         * The method names match AsyncTask's hooks but are called through the Client. A failure
         * reaches onPostExecute as the empty info through Client's default onTaskFailed.
         */
        @Override
        default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
            onPostExecute(TrackInfo2.statusOf(info));
        }

        @Override
        default void onTaskStarted(TrackInfoTask task) {
            onPreExecute();
        }

        @Override
        default void onTaskCancelled(TrackInfoTask task) {
            onCancelled();
        }
    }

    public interface TrackInfoTaskCallback extends Client {
        void trackInfoRetrieved(TrackInfo2 info);

        void trackInfoFailed(String message);

        void trackInfoCancelled();

        @Override
        default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
            trackInfoRetrieved(TrackInfo2.statusOf(info));
        }

        @Override
        default void onTaskFailed(TrackInfoTask task, String url, int code, Exception error) {
            // The message is taken from the cause the task stored with fail.
            trackInfoFailed(error.getMessage());
        }

        @Override
        default void onTaskCancelled(TrackInfoTask task) {
            trackInfoCancelled();
        }
    }

    public interface TrackDescriptionHandler extends Client {
        void onReady(TrackInfo2 info);

        void onException(Exception error);

        @Override
        default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
            onReady(TrackInfo2.statusOf(info));
        }

        @Override
        default void onTaskFailed(TrackInfoTask task, String url, int code, Exception error) {
            // Gets the cause the task stored with fail.
            onException(error);
        }
    }

    public interface Receiver extends Client {
        void onReceiveTrackInfo(TrackInfo info);

        @Override
        default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
            // A failure arrives here as the empty info through Client's default.
            onReceiveTrackInfo(TrackInfo2.statusOf(info));
        }
    }

    public interface TrackInfoTaskListener extends Client {
        void taskStarting(TrackInfoTask task);

        void taskFinished(TrackInfoTask task, TrackInfo info);

        void taskCancelled(TrackInfoTask task);

        @Override
        default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
            // Gets the raw info, so a file's tags reach taskFinished; a failure arrives as the
            // empty info.
            taskFinished(task, info);
        }

        @Override
        default void onTaskStarted(TrackInfoTask task) {
            taskStarting(task);
        }

        @Override
        default void onTaskCancelled(TrackInfoTask task) {
            taskCancelled(task);
        }
    }

    public interface TagListener extends Client {
        void onTagsLoaded(TrackTags tags);

        @Override
        default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
            // Gets the raw info, tags included; a failure arrives as the empty info.
            onTagsLoaded(info);
        }
    }

    /**
     * Fixed at construction; every callback of the task goes to this one listener.
     */
    private final Client client;

    /** What the task was asked about: the stream's or file's URL; null for an asset. */
    String url;

    /** The track the screen asked about, handed back to the listener; null when none was given. */
    final AudioItem item;

    // Why no info could be had; set by the worker before it returns null.
    private int failureCode;
    /**
     * Read by onPostExecute only when the result is null. They stay 0 and null if the worker
     * returned null without calling fail.
     */
    private Exception failure;

    /**
     * For tasks with no item; listener methods that take an item get null.
     */
    protected TrackInfoTask(Client client) {
        this(client, null);
    }

    protected TrackInfoTask(Client client, AudioItem item) {
        this.client = client;
        this.item = item;
    }

    /** The item the task was given; null when there is no task or it was given none. */
    static AudioItem itemOf(TrackInfoTask task) {
        // Handles a null task because adapters pass null as the task from their own failure
        // defaults.
        return task == null ? null : task.item;
    }

    /** Notes why no info could be had; the worker returns what this gives (null). */
    protected final TrackInfo2 fail(int code, Exception error) {
        // Written on the worker thread and read in onPostExecute on the UI thread; AsyncTask
        // orders the two.
        failureCode = code;
        failure = error;
        return null;
    }

    /** Finds the info on the worker thread; null when none could be had (see fail). */
    protected abstract TrackInfo2 findInfo(P param);

    // Kept here rather than in each task: a screen's raw TrackInfoTask field hands execute(x)
    // an Object[], which a subclass's own doInBackground(String...) could not take.
    @Override
    protected final TrackInfo2 doInBackground(P... params) {
        // Only the first argument is read, so execute needs at least one; calling it with none
        // throws here.
        return findInfo(params[0]);
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before the worker starts.
        client.onTaskStarted(this);
    }

    @Override
    protected void onPostExecute(TrackInfo2 info) {
        // null is the only failure signal. Example: findTags on an unreadable source returns
        // fail(-1, e), so the client gets onTaskFailed(this, url, -1, e).
        if (info == null) {
            client.onTaskFailed(this, url, failureCode, failure);
        } else {
            client.onTaskResult(this, info);
        }
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls this instead of onPostExecute once the task is cancelled, so a cancelled
        // task reports no result or failure.
        client.onTaskCancelled(this);
    }

    /** The tags of the data source the retriever is given; fails with -1 when it can't be read. */
    protected final TrackInfo2 findTags(Consumer<MediaMetadataRetriever> source) {
        // A new retriever is made for each call and released in finally, whether reading succeeds
        // or fails.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The consumer sets the data source. A RuntimeException from it, or from reading the
            // tags, becomes failure code -1.
            source.accept(retriever);
            return readTags(retriever);
        } catch (RuntimeException e) {
            return fail(-1, e);
        } finally {
            try {
                // release declares IOException, so it is caught here; the result chosen above is
                // returned regardless.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** The tags of the retriever's data source; a missing tag is "". */
    static TrackInfo2 readTags(MediaMetadataRetriever retriever) {
        // setTags marks the result as a file's tags, which statusOf then keeps from status
        // readers.
        TrackInfo2 info = new TrackInfo2();
        info.setTags(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE), tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM), tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE));
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        // extractMetadata gives null for an absent key; mapping that to "" keeps every tag field
        // non-null.
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
