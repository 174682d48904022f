/*
 * Reads a remote file's tags through TrackInfoTask's findTags, giving it a step that points the
 * retriever at the URL. The nested interfaces let screens receive the result under their own
 * method names. Each default method forwards TrackInfoTask's callback to the screen's own method.
 */
package com.mivorio.dev805483.app912635;

import java.util.HashMap;

/**
 * Reads the tags (title, artist, album, year, genre) of a remote file. execute(url).
 */
public class RemoteInfoTask extends TrackInfoTask<String> {

    public interface Callback extends Client {
        void onResult(String title, String artist, String album, String year);

        @Override
        default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
            // Passes only title, artist, album and year.
            onResult(info.title, info.artist, info.album, info.year);
        }
    }

    public interface MetaDataOutput extends Client {
        void timeReceived(TrackTime info);

        @Override
        default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
            // The TrackInfo2 is passed as a TrackTime, which compiles only because TrackInfo2 is
            // assignable to TrackTime.
            timeReceived(info);
        }
    }

    /** TrackInfoTask.TrackInfoTaskCallback under the names one screen uses. */
    public interface Listener extends TrackInfoTaskCallback {
        void onTrackInfoReady(TrackInfo2 info);

        void onError(String message);

        void onCancel();

        @Override
        default void trackInfoRetrieved(TrackInfo2 info) {
            onTrackInfoReady(info);
        }

        @Override
        default void trackInfoFailed(String message) {
            onError(message);
        }

        @Override
        default void trackInfoCancelled() {
            onCancel();
        }
    }

    public RemoteInfoTask(Client listener) {
        super(listener);
    }

    public RemoteInfoTask(Client listener, AudioItem item) {
        super(listener, item);
    }

    @Override
    protected TrackInfo2 findInfo(String url) {
        // The URL is stored on the task before reading, so callbacks that read task.url see it.
        this.url = url;
        // The URL is handed to the retriever together with an empty header map.
        return findTags(retriever -> retriever.setDataSource(url, new HashMap<String, String>()));
    }
}
