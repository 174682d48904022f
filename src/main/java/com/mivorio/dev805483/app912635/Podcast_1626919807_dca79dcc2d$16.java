package com.mivorio.dev805483.app912635;

final class Podcast_1626919807_dca79dcc2d$16
    implements TrackInfoListener
{

    final Podcast_1626919807_dca79dcc2d this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        this$0.removeDialog(3);
        Podcast_1626919807_dca79dcc2d.access$4700(this$0);
        this$0.trackInfoTitle = val$item.title;
        // A null trackInfo blanks artist, album and year rather than keeping values from an
        // earlier item.
        if(trackInfo != null)
        {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Podcast_1626919807_dca79dcc2d.access$4500(this$0);
        // Set before showDialog(2) so the dialog is built with the flag already true.
        this$0.showingTrackInfo = true;
        Podcast_1626919807_dca79dcc2d.access$4900(this$0);
        this$0.showDialog(2);
    }

    Podcast_1626919807_dca79dcc2d$16(Podcast_1626919807_dca79dcc2d activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }
}
