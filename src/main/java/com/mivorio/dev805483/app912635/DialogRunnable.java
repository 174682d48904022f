/*
 * Shows an item's title and description in the track-info dialog with the track, artist, album and
 * comment fields empty, after closing dialog 3 and resetting the lookup and scroll state.
 */
package com.mivorio.dev805483.app912635;

final class DialogRunnable implements Runnable {
	final Audio610122 outer;
	final AudioItem item;

	DialogRunnable(Audio610122 audio, AudioItem item) {
		outer = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio610122.endTrackInfoLookup(outer);
		Audio610122.resetTrackInfoScroll(outer);
		outer.infoItemTitle = item.title;
		outer.infoTrackTitle = "";
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoComment = "";
		outer.infoItemDescription = item.description;
		Audio610122.dropTrackInfoDialog(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
