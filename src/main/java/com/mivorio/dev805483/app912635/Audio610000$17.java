package com.mivorio.dev805483.app912635;

// Referenced classes of package com.mivorio.dev805483.app912635:
//            TrackInfoListener, TrackInfo, Audio610000, AudioItem

final class Audio610000$17 implements TrackInfoListener
{

    final Audio610000 this$0;
    private final AudioItem val$audioItem;

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            this$0.removeDialog(3);
            this$0.dismissTrackInfoProgress();
            this$0.trackInfoTitle = val$audioItem.title;
            // A null trackInfo leaves artist, album and year blank, while title and description
            // always come from the audio item.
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
            // The shoutcast field is cleared on every result so that an earlier value is never
            // shown.
            this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = val$audioItem.description;
            // The views are refreshed before dialog 2 is shown, so it opens with these values.
            // resetTrackInfoState runs after the fields are filled in.
            this$0.refreshTrackInfoViews();
            this$0.showingTrackInfo = true;
            this$0.resetTrackInfoState();
            this$0.showDialog(2);
        }

    Audio610000$17(Audio610000 audio, AudioItem audioItem)
    {
        this$0 = audio;
        val$audioItem = audioItem;
    }
}
