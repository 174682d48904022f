package com.mivorio.dev805483.app912635;

/*package*/ final class Podcast_1626919752_f45467fbf8$16 implements TrackInfoListener {
    final Podcast_1626919752_f45467fbf8 this$0;
    final AudioItem val$item;

    Podcast_1626919752_f45467fbf8$16(final Podcast_1626919752_f45467fbf8 activity, final AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override // com.mivorio.dev805483.app912635.TrackInfoListener
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
    	this.this$0.removeDialog(3);
		this.this$0.removeRecentShoutcastTrack();
		this.this$0.trackInfoTitle = this.val$item.title;
        // A null trackInfo still opens the dialog. Artist, album and year are blanked to empty
        // strings rather than kept from an earlier track.
        if (trackInfo == null) {
        	this.this$0.trackInfoArtist = "";
        	this.this$0.trackInfoAlbum = "";
        	this.this$0.trackInfoYear = "";
        } else {
        	this.this$0.trackInfoArtist = ((trackInfo.artist));
        	this.this$0.trackInfoAlbum = ((trackInfo.album));
        	this.this$0.trackInfoYear = ((trackInfo.year));
        }
    	this.this$0.trackInfoShoutcast = "";
    	this.this$0.trackInfoDescription = this.val$item.description;

    	this.this$0.showShoutcastTrack();
    	this.this$0.showingTrackInfo = true;

		// Here prepareTrackInfo runs after the fields are filled. The Runnable fallback calls it
		// before assigning them.
		this.this$0.prepareTrackInfo();
		this.this$0.showDialog(2);
    }
}
