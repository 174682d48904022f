package com.mivorio.dev805483.app912635;

// Referenced classes of package com.mivorio.dev805483.app912635:
//            Audio610000, AudioItem

final class Audio610000$18 implements Runnable
{

    final Audio610000 this$0;
    private final AudioItem val$audioItem;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.dismissTrackInfoProgress();
        // Shows only the item's title and description, with artist, album, year and shoutcast
        // blank. The state is reset before the fields are filled in.
        this$0.resetTrackInfoState();
        this$0.trackInfoTitle = val$audioItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio610000$18(Audio610000 audio, AudioItem audioItem)
    {
        this$0 = audio;
        val$audioItem = audioItem;
    }
}
