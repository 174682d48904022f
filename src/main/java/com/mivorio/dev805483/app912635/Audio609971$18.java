package com.mivorio.dev805483.app912635;

final class Audio609971$18 implements Runnable
{

    final Audio609971 this$0;
    final AudioItem val$item;

    Audio609971$18(Audio609971 activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void run()
    {
        // Shows dialog 2 with only the title and source, and every other info field empty.
        this$0.removeDialog(3);
        Audio609971.access$5300(this$0);
        Audio609971.access$5500(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoSource = val$item.source;
        Audio609971.access$5100(this$0);
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }
}
