package com.mivorio.dev805483.app912635;

final class Audio609951$18
    implements Runnable
{

    final Audio609951 outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio609951.access$5300(outer);
        Audio609951.access$5500(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Audio609951.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audio609951$18(Audio609951 outer1, AudioItem audioitem)
    {
        outer = outer1;
        item = audioitem;
    }
}
