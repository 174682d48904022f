package com.mivorio.dev805483.app912635;

final class Podcast_1626919821_1772cc1c4e$17 implements Runnable {
    final Podcast_1626919821_1772cc1c4e this$0;
    final AudioItem val$item;

    Podcast_1626919821_1772cc1c4e$17(Podcast_1626919821_1772cc1c4e this$0, AudioItem audioitem) {
        this.this$0 = this$0;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        // Same result as a load with no track info: only the item's title and description are
        // shown.
        this$0.removeDialog(3);
        Podcast_1626919821_1772cc1c4e.stopRefreshAnimation(this$0);
        // Stopping and then starting restarts the refresh animation.
        Podcast_1626919821_1772cc1c4e.startRefreshAnimation(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Podcast_1626919821_1772cc1c4e.updateTrackInfoText(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
