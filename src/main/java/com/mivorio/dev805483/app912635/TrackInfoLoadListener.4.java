/*
 * Stream info listener for one item: loaded info goes with that item to the owner's showTrackInfo,
 * and a status of -3 or -1 stores the reported URL in the owner's lastBadUrl, while other statuses
 * are ignored.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoLoadListener implements StreamInfoTask.DownloadListener2 {

    final Audio609994 owner;
    final AudioItem item;

    TrackInfoLoadListener(Audio609994 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo2 info) {
        owner.showTrackInfo(this.item, info);
    }

    @Override
    public final void onStatus(String url, int status) {
        if(status == -3 || status == -1) {
            this.owner.lastBadUrl = url;
        }

    }
}
