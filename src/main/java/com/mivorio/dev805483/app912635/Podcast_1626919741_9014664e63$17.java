package com.mivorio.dev805483.app912635;

/**
 * Fallback when no track info is available: only the item's title and description are shown, and
 * the other fields are blank.
 */
final class Podcast_1626919741_9014664e63$17 implements Runnable {

	final Podcast_1626919741_9014664e63 this$0;
	final AudioItem item;

	Podcast_1626919741_9014664e63$17(
			final Podcast_1626919741_9014664e63 this$0, final AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Podcast_1626919741_9014664e63.access$4700(this$0);
		Podcast_1626919741_9014664e63.access$4900(this$0);
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Podcast_1626919741_9014664e63.access$4500(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

}
