package com.mivorio.dev805483.app912635;

/**
 * Fills the track info fields for the captured item and shows dialog 2 once the lookup answers.
 */
final class Audio483648$17 implements TrackInfoListener {
    final Audio483648	    this$0;
    final AudioItem		    val$item;

    Audio483648$17(Audio483648 audio, AudioItem item)
    {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        this.this$0.removeDialog(3);
        this.this$0.dismissProgressDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result blanks artist, album and year, so no values from a previously shown track
        // remain.
        if (info != null)
        {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        }
        else
        {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // All fields are set before updateTrackDisplay and showDialog, so both read this item's
        // values.
        this.this$0.updateTrackDisplay();
        this.this$0.showingTrackInfo = true;
        this.this$0.showAppAd();
        this.this$0.showDialog(2);
    }

}
