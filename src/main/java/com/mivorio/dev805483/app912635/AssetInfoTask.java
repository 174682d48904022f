/*
 * Specializes TrackInfoTask for asset descriptors. findInfo points the tag reader at the
 * descriptor's byte range and then closes the descriptor. AssetInfoTaskHandler lets a screen
 * receive the result as AudioInfo through default Client callbacks.
 */
package com.mivorio.dev805483.app912635;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags (title, artist, album, year, genre) of a file packaged in the app's assets.
 * execute(getAssets().openFd(path)); the descriptor is closed when the tags are read.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    /** The screen's own info type: artist, album, and the year as a Long (null when none). */
    public interface AssetInfoTaskHandler extends Client {
        void onAudioInfo(AudioInfo info);

        void onAudioInfoError(AudioInfo info, Exception error);

        @Override
        default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
            onAudioInfo(new AudioInfo(info));
        }

        @Override
        default void onTaskFailed(TrackInfoTask task, String url, int code, Exception error) {
            onAudioInfoError(AudioInfo.empty(), error);
        }
    }

    public AssetInfoTask(Client listener) {
        super(listener);
    }

    public AssetInfoTask(Client listener, AudioItem item) {
        super(listener, item);
    }

    @Override
    protected TrackInfo2 findInfo(AssetFileDescriptor file) {
        try {
            // An asset descriptor covers a region inside the app package, so its start offset and
            // length are passed rather than the whole file.
            return findTags(retriever -> retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()));
        } finally {
            try {
                file.close();
            } catch (IOException e) {
                // A failure to close is only printed, so it never hides the tags already read or
                // an exception from findTags.
                e.printStackTrace();
            }
        }
    }
}
