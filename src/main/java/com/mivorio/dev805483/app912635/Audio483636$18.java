package com.mivorio.dev805483.app912635;

final class Audio483636$18 implements Runnable {
	final Audio483636 this$0;
	final AudioItem item;

	Audio483636$18(Audio483636 audio483636, AudioItem audioitem) {
		super();
		this$0 = audio483636;
		item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio483636.access$5300(this$0);
		Audio483636.access$5500(this$0);
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio483636.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
