package com.mivorio.dev805483.app912635;

/**
 * Fills the track-info fields for one item and then opens dialog 2 in place of dialog 3.
 */
final class Podcast_1626919741_9014664e63$16 implements TrackInfoListener {

	final Podcast_1626919741_9014664e63 this$0;
	final AudioItem item;

	Podcast_1626919741_9014664e63$16(
			final Podcast_1626919741_9014664e63 this$0, final AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo info) {
		this$0.removeDialog(3);
		Podcast_1626919741_9014664e63.access$4700(this$0);
		this$0.trackInfoTitle = item.title;
		// A null info leaves artist, album and year empty rather than null.
		if (info != null) {
			this$0.trackInfoArtist = info.artist;
			this$0.trackInfoAlbum = info.album;
			this$0.trackInfoYear = info.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Podcast_1626919741_9014664e63.access$4500(this$0);
		// The fields are all set before showDialog(2), so the dialog is built from current values.
		this$0.showingTrackInfo = true;
		Podcast_1626919741_9014664e63.access$4900(this$0);
		this$0.showDialog(2);
	}

}
