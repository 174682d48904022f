/*
 * Puts the result of a track info lookup for one item into its Audio483687 owner and shows dialog
 * 2. The title and description come from the item, and artist, album and year come from the
 * result, or are blanks when the result is null.
 */
package com.mivorio.dev805483.app912635;

final class Audio483687$TrackInfoLoadedListener implements TrackInfoListener {
	final Audio483687 owner;
	final AudioItem item;
	
	Audio483687$TrackInfoLoadedListener(Audio483687 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown with the new text.
		owner.removeDialog(3);
		owner.clearTrackInfoRequest();
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year; 
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The shoutcast field is cleared on every call, whether or not a result arrived.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The text is updated before showDialog(2), so the dialog opens with these values.
		owner.updateTrackInfoText();
		owner.showingTrackInfo = true;
		owner.resetTrackInfoDialog();
		owner.showDialog(2);
	}
}
