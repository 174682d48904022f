package com.mivorio.dev805483.app912635;

final class Audio609971$17 implements Info
{

    final Audio609971 this$0;
    final AudioItem val$item;

    Audio609971$17(Audio609971 activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Audio609971.access$5300(this$0);
        this$0.infoTitle = val$item.title;
        // A null result leaves artist, album and genre empty rather than keeping values from an
        // earlier track.
        if (trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoGenre = trackinfo.genre;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoSource = val$item.source;
        Audio609971.access$5100(this$0);
        // Set only after every info field is filled and before dialog 2 is shown.
        this$0.trackInfoReady = true;
        Audio609971.access$5500(this$0);
        this$0.showDialog(2);
    }
}
