package com.mivorio.dev805483.app912635;

/**
 * Download callback bound to one AudioItem: a successful result goes with that item to the owner's
 * prepareTrackInfo.
 */
final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener2 {
    final AudioItem item;
    final Podcast_1626919796_81c6415d46 owner;

    TrackInfoDownloadListener(Podcast_1626919796_81c6415d46 owner, AudioItem audioItem){
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onDownloaded(TrackInfo2 trackInfo2) {
        owner.prepareTrackInfo(item, trackInfo2);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the html in lastBadHtml; other error codes are ignored.
        if (code == -3 || code == -1)
            owner.lastBadHtml = html;
    }
}
