package com.mivorio.dev805483.app912635;

// Shows the track info dialog with only the item's own title and description
final class Podcast_1626919817_542ed025be$17 implements Runnable {

    final Podcast_1626919817_542ed025be this$0;
    final AudioItem val$item;

    Podcast_1626919817_542ed025be$17(Podcast_1626919817_542ed025be activity, AudioItem audioitem) {
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Podcast_1626919817_542ed025be.access$4700(this$0);
        Podcast_1626919817_542ed025be.access$4900(this$0);
        // Used when there is no lookup result. Only title and description come from the item, and
        // the rest are blanked so older values do not show.
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Podcast_1626919817_542ed025be.access$4500(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
