/*
 * When run, removes the owner's dialog with id 3, clears the pending track-info request, fills the
 * owner's track-info fields from the item, and shows dialog 2.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoShowRunnable implements Runnable {

	TrackInfoShowRunnable(Podcast_1626919760_41ed7b2bd8 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	private final Podcast_1626919760_41ed7b2bd8 owner;
	private final AudioItem item;

	@Override
	public final void run() {

		owner.removeDialog(3);
		
		owner.clearTrackInfoRequest();
		owner.prepareTrackInfoDialog();
		
		// Only the item's title and description are known here, so the other fields are blanked.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description; 

		owner.prepareTrackInfoDescription();
		owner.trackInfoShowing = true;
		owner.showDialog(2);
	}

}
