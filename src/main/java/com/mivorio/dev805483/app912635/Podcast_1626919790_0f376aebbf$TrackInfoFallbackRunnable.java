/*
 * A Runnable that opens dialog 2 for one AudioItem without downloaded track info.
 */
package com.mivorio.dev805483.app912635;

final class Podcast_1626919790_0f376aebbf$TrackInfoFallbackRunnable implements Runnable {
    private final Podcast_1626919790_0f376aebbf outer;
    private final AudioItem item;

    Podcast_1626919790_0f376aebbf$TrackInfoFallbackRunnable(Podcast_1626919790_0f376aebbf podcast,
            AudioItem item) {
        this.outer = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same display as the listener path but with no track info. Artist, album, year and
        // shoutcast are blanked, and only the item's title and description remain.
        outer.removeDialog(3);
        // unregisterBroadcastReceiver and updatePlayerStateToIdle both run before the fields are
        // written. The loaded listener calls updatePlayerStateToIdle only after
        // registerBroadcastReceiver.
        outer.unregisterBroadcastReceiver();
        outer.updatePlayerStateToIdle();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // In both paths, registerBroadcastReceiver follows the field writes and comes before
        // showingTrackInfo and showDialog(2).
        outer.registerBroadcastReceiver();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
