package com.mivorio.dev805483.app912635;

/**
 * Fills the owner's track info fields and shows the dialog. Title and description always come from
 * the item; shoutcast is always blank.
 */
final class Audio483679_TrackInfoListener implements TrackInfoListener {

	final Audio483679 owner;
	final AudioItem item;

	Audio483679_TrackInfoListener(Audio483679 owner, AudioItem item){
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// dismiss the "please wait" dialog
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		// show the track info dialog
		owner.showDialog(2);
	}
}
