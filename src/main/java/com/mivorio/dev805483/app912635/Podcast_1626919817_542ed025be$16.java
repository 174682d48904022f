package com.mivorio.dev805483.app912635;

// Shows the track info dialog once the track info has been retrieved
final class Podcast_1626919817_542ed025be$16 implements TrackInfoListener {

    final Podcast_1626919817_542ed025be this$0;
    final AudioItem val$item;

    Podcast_1626919817_542ed025be$16(Podcast_1626919817_542ed025be activity, AudioItem audioitem) {
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        Podcast_1626919817_542ed025be.access$4700(this$0);
        this$0.trackInfoTitle = val$item.title;
        // A null result blanks artist, album and year so values from a previously shown item do
        // not remain.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Podcast_1626919817_542ed025be.access$4500(this$0);
        this$0.showingTrackInfo = true;
        Podcast_1626919817_542ed025be.access$4900(this$0);
        // All trackInfo fields and showingTrackInfo are set before the dialog is shown.
        this$0.showDialog(2);
    }
}
