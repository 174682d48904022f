/*
 * Listener for a stream info lookup. A received result is forwarded, with the item fixed at
 * construction, to the static Audio483674.showTrackInfo. Only error codes -1 and -3 leave a trace,
 * the failing URL stored on the activity.
 */
package com.mivorio.dev805483.app912635;

/**
 * Passes received track info, together with the item this listener was created for, on to the
 * activity.
 */
final class Audio483674$TrackInfoDownloadListener implements StreamInfoTask.DownloadListener2
{
    final Audio483674 audio;
    final AudioItem item;

    Audio483674$TrackInfoDownloadListener(Audio483674 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfoReceived(TrackInfo2 trackInfo)
    {
        Audio483674.showTrackInfo(this.audio, this.item, trackInfo);
    }

    @Override
    public final void onError(String trackUrl, int id) {
        // Remember the track URL for these error codes
        if (id == -3 || id == -1) {
            audio.failedTrackUrl = trackUrl;
        }
    }
}
