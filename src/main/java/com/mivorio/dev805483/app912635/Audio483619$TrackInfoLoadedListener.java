/*
 * Callback for a finished track-info lookup, tied to the item the lookup was started for. It
 * closes dialog 3 and stops the spinner. It then copies the result and the item's own title and
 * description into the activity's shared fields and shows dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class Audio483619$TrackInfoLoadedListener implements TrackInfoListener {
	private final Audio483619 audio;

	final AudioItem item;

	Audio483619$TrackInfoLoadedListener(final Audio483619 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * A null info still shows dialog 2, with a blank artist, album and year. The title and
	 * description always come from item.
	 */
	@Override
	public final void onTrackInfo(TrackInfo theInfo) {
		audio.removeDialog(3);
		audio.stopSpinning();
		audio.trackInfoTitle = item.title;
		if(theInfo != null) {
			audio.trackInfoArtist = theInfo.artist;
			audio.trackInfoAlbum = theInfo.album;
			audio.trackInfoYear = theInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared on this path.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		// logTrackInfoApi runs only once every field has been filled.
		audio.logTrackInfoApi();

		audio.showingTrackInfo = true;
		audio.resetTrackInfo();

		audio.showDialog(2);
	}
}
