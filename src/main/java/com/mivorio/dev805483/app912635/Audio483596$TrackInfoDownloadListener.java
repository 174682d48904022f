/*
 * Receives the outcome of a stream info lookup for one audio item. A result goes back to the
 * owning activity together with the item the lookup was started for. An error can only record the
 * returned html on the owner, where isNewHtml later compares item URLs against it.
 */
package com.mivorio.dev805483.app912635;

final class Audio483596$TrackInfoDownloadListener implements StreamInfoTask.DownloadListener2 {

    Audio483596$TrackInfoDownloadListener(final Audio483596 outer, final AudioItem item)
    {
        this.owner = outer;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackInfo2 trackInfo2) {
        // The result and the item this listener was created for are handed back to the owner.
        Audio483596.showTrackInfo(Audio483596$TrackInfoDownloadListener.this.owner, Audio483596$TrackInfoDownloadListener.this.item, trackInfo2);
    }

    @Override
    public final void onError(final String html, final int reason) {
        // Only reasons -3 and -1 keep the returned html on the owner. Other reasons are ignored.
        if (reason == -3 || reason == -1)
        {
            owner.lastBadHtml = html;
        }
    }

    /**
     * Both fields are set once by the constructor and never change.
     */
    final Audio483596 owner;
    final AudioItem item;
}
