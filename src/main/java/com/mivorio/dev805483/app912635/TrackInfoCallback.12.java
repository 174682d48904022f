/*
 * Receives a track-info lookup result, copies it and the item's title and description into the
 * activity's info fields, then shows dialog 2 in place of dialog 3.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoCallback implements TrackInfoListener {
	final Audio610122 outer;
	final AudioItem item;

	TrackInfoCallback(Audio610122 audio, AudioItem item) {
		outer = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audio610122.endTrackInfoLookup(outer);
		outer.infoItemTitle = item.title;
		// A null result still opens the dialog, with the track title, artist and album left empty
		// rather than null.
		if (null != trackInfo) {
			outer.infoTrackTitle = trackInfo.title;
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
		} else {
			outer.infoTrackTitle = "";
			outer.infoArtist = "";
			outer.infoAlbum = "";
		}
		outer.infoComment = "";
		outer.infoItemDescription = item.description;
		Audio610122.dropTrackInfoDialog(outer);
		outer.showingTrackInfo = true;
		Audio610122.resetTrackInfoScroll(outer);
		outer.showDialog(2);
		
	}
}
