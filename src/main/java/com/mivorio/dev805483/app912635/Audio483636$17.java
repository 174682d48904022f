package com.mivorio.dev805483.app912635;

final class Audio483636$17 implements TrackInfoListener {
	final Audio483636 this$0;
	final AudioItem item;

	Audio483636$17(Audio483636 audio483636, AudioItem audioitem) {
		this$0 = audio483636;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		Audio483636.access$5300(this$0);
		this$0.trackInfoTitle = item.title;
		// A null result still opens the dialog. Artist, album and year are blanked so values from
		// an earlier track are not shown.
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Always cleared, since this path never has shoutcast data.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio483636.access$5100(this$0);
		this$0.showingTrackInfo = true;
		Audio483636.access$5500(this$0);
		this$0.showDialog(2);
	}
}
