package com.mivorio.dev805483.app912635;

/*package*/ final class Podcast_1626919752_f45467fbf8$17 implements Runnable {
    final Podcast_1626919752_f45467fbf8 this$0;
    final AudioItem val$item;

    Podcast_1626919752_f45467fbf8$17(final Podcast_1626919752_f45467fbf8 activity, final AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
    	// Fallback path: shows the same dialog as a successful load, with only title and
    	// description set and the other fields blank.
    	this.this$0.removeDialog(3);
		this.this$0.removeRecentShoutcastTrack();
		// Called before the fields below are assigned, unlike in the loaded-info listener.
		this.this$0.prepareTrackInfo();
		this.this$0.trackInfoTitle = this.val$item.title;
    	this.this$0.trackInfoArtist = "";
    	this.this$0.trackInfoAlbum = "";
    	this.this$0.trackInfoYear = "";
    	this.this$0.trackInfoShoutcast = "";
    	this.this$0.trackInfoDescription = this.val$item.description;

    	this.this$0.showShoutcastTrack();
    	this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
    }
}
