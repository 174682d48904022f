package com.mivorio.dev805483.app912635;

/** What a screen hands a track-info task (see TrackInfoTask.Client). which is 0 with the info, or the failure code with its cause. */
public interface DialogDelegate extends TrackInfoTask.Client {

    void onDialogResult(int which, Object result);

    @Override
    default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
        onDialogResult(0, TrackInfo2.statusOf(info));
    }

    @Override
    default void onTaskFailed(TrackInfoTask task, String url, int code, Exception error) {
        onDialogResult(code, error);
    }
}
