package com.mivorio.dev805483.app912635;

final class Audio483630$17 implements TrackInfoListener {
    final Audio483630 this$0;
    final AudioItem val$item;

    Audio483630$17(Audio483630 audio483630, AudioItem audioitem) {
        this$0 = audio483630;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown with the collected fields.
        this$0.removeDialog(3);
        Audio483630.access$5300(this$0);
        this$0.trackInfoTitle = val$item.title;
        // A null trackinfo still shows the dialog, with blank artist, album and year. Title and
        // description always come from the item.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio483630.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio483630.access$5500(this$0);
        this$0.showDialog(2);
    }
}
