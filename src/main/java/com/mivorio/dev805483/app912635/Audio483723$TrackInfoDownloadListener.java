/*
 * Receives the outcome of a StreamInfoTask started for one live-stream item and passes it to the
 * owning Audio483723 activity, together with the item the fetch was for.
 */
package com.mivorio.dev805483.app912635;

final class Audio483723$TrackInfoDownloadListener
        implements StreamInfoTask.DownloadListener2
{
    /**
     * The owning activity; its showStreamTrackInfo method and its trackInfoError field receive
     * everything this listener gets.
     */
    final Audio483723 outer;

    /** The AudioItem whose track info is being fetched */
    private final AudioItem item;

    Audio483723$TrackInfoDownloadListener (Audio483723 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Track info is passed straight to the activity together with the item it was requested for.
     */
    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        outer.showStreamTrackInfo(item, trackInfo);
    }


    @Override
    public final void onError(String errMsg, int errCode) {
        // Only error codes -3 and -1 store the message for the activity; all other codes are
        // ignored.
        if (errCode == -3 || errCode == -1) {
            outer.trackInfoError = errMsg;
        }

    }
}
