package com.mivorio.dev805483.app912635;

final class Audio483636$18 implements Runnable {
	final Audio483636 outer;
	final AudioItem item;

	Audio483636$18(Audio483636 audio483636, AudioItem audioitem) {
		super();
		outer = audio483636;
		item = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio483636.access$5300(outer);
		Audio483636.access$5500(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio483636.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
