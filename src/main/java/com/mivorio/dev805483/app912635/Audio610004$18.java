package com.mivorio.dev805483.app912635;

final class Audio610004$18 implements Runnable {
	final Audio610004 outer;
	final AudioItem item;

	Audio610004$18(final Audio610004 audio610004, final AudioItem audioitem) {
		outer = audio610004;
		item = audioitem;
	}

	@Override
	public final void run() {
		// Sets the same fields as Audio610004$17's null-result path, but calls access$5500 before
		// them rather than after trackInfoReady.
		outer.removeDialog(3);
		Audio610004.access$5300(outer);
		Audio610004.access$5500(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoUrl = item.url;
		Audio610004.access$5100(outer);
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}
