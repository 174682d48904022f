package com.mivorio.dev805483.app912635;

final class TrackInfoLoadedListener implements TrackInfoListener {

	TrackInfoLoadedListener(Podcast_1626919760_41ed7b2bd8 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	private final Podcast_1626919760_41ed7b2bd8 owner;
	private final AudioItem item;

	/**
	 * This method should be called when the track-info object has
	 * been obtained.
	 * @param trackInfo The track-info object or null if no track-info
	 *                  could be obtained.
	 */
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		
		owner.removeDialog(3);
				
		owner.clearTrackInfoRequest();
		
		owner.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year so values from an earlier item do not
		// remain on the owner.
		if(trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		// Always cleared here.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description; 

		owner.prepareTrackInfoDescription();
		owner.trackInfoShowing = true;
		
		owner.prepareTrackInfoDialog();
		
		owner.showDialog(2);
	}

}
