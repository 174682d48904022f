/*
 * Forwards stream info results for one AudioItem to its Audio609958 activity: track info that
 * arrives is shown through a static helper, and status reports record the error message.
 */
package com.mivorio.dev805483.app912635;

final class AudioItemDownloadListener implements StreamInfoTask.DownloadListener2 {

    final Audio609958 owner;
    final AudioItem item;

    AudioItemDownloadListener(Audio609958 audioActivity, AudioItem loaderItem) {
        owner = audioActivity;
        item = loaderItem;
    }

    @Override
    public final void onInfoReceived(TrackInfo2 trackInfo) {
        Audio609958.showTrackInfo(owner, item, trackInfo);
    }

    @Override
    public final void onStatus(String errorMessage, int loaderTaskHttpStatusCode) {
        // Only codes -3 and -1 store the message on the activity; every other code is ignored.
        if ((loaderTaskHttpStatusCode == -3)
            || (loaderTaskHttpStatusCode == -1)) {
            owner.streamErrorMessage = errorMessage;
        }
    }
}
