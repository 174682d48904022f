package com.mivorio.dev805483.app912635;

final class TrackInfoCallback implements TrackInfoListener {
	final Audio610131 audio;
	final AudioItem   item;
	
	/**
	 * Constructor
	 * 
	 * @param audio The outer instance
	 * @param item The current item.	 
	 */
	TrackInfoCallback(Audio610131 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		audio.removeDialog(3);
		// State is cleared first so values from an earlier track never carry over.
		audio.clearTrackInfoState();
		audio.trackInfoTitle = item.title;
		// If there is a track info to show, then get the
		// parsed artist, album and year.
		if (info != null)
		{
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		// Otherwise set the values to defaults
		// for the track info dialog to show.
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The shoutcast field is always blank on this path, even when info is present.
		audio.trackInfoShoutcast = "";
		// Display the description that is in the item.
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoDisplay();
		audio.showingTrackInfo = true;
		// Prepared only after all fields are set, unlike ResetTrackInfoTask, which prepares before
		// filling them.
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);			
	}
}
