package com.mivorio.dev805483.app912635;

final class Audio483705$18 implements Runnable {

	Audio483705$18(Audio483705 outer$, AudioItem item) {
		this.outer = outer$;
		this.val$item = item;
	}

	final Audio483705 outer;
	final AudioItem val$item;

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.internetFail();
		this.outer.initTrackInfoListeners();
		this.outer.trackInfoTitle = this.val$item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoDescription = this.val$item.description;
		this.outer.setTrackInfoUi();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
