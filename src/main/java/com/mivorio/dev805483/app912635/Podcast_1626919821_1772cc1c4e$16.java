package com.mivorio.dev805483.app912635;

final class Podcast_1626919821_1772cc1c4e$16 implements TrackInfoListener {
    final Podcast_1626919821_1772cc1c4e this$0;
    final AudioItem val$item;

    Podcast_1626919821_1772cc1c4e$16(Podcast_1626919821_1772cc1c4e this$0, AudioItem audioitem) {
        this.this$0 = this$0;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        Podcast_1626919821_1772cc1c4e.stopRefreshAnimation(this$0);
        this$0.trackInfoTitle = val$item.title;
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared; title and description come from the item, not from the track info.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Podcast_1626919821_1772cc1c4e.updateTrackInfoText(this$0);
        // The flag is set before the dialog is shown.
        this$0.showingTrackInfo = true;
        Podcast_1626919821_1772cc1c4e.startRefreshAnimation(this$0);
        this$0.showDialog(2);
    }
}
