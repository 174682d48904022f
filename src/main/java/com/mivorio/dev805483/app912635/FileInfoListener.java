/*
 * Passes each task result, as is, to onFileInfoLoaded; failure handling is left to
 * TrackInfoTask.Client.
 */
package com.mivorio.dev805483.app912635;

/** What a screen hands a track-info task (see TrackInfoTask.Client). */
public interface FileInfoListener extends TrackInfoTask.Client {

    void onFileInfoLoaded(AudioFileInfo info);

    @Override
    default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
        onFileInfoLoaded(info);
    }
}
