package com.mivorio.dev805483.app912635;

/**
 * Shows the track info dialog with only the item's title and description, all other fields blank.
 */
final class ResetTrackInfoTask implements Runnable {
	final Audio610131 audio;
	final AudioItem   item;

	/**
	 * Constructor
	 * 
	 * @param audio The outer instance
	 * @param item The item the track info belongs to
	 */
	ResetTrackInfoTask(Audio610131 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfoState();
		// Prepared before the fields below are set.
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		// Set the values to defaults for the
		// track info dialog to show on an error state.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		// Just display the description from the item.
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoDisplay();
		audio.showingTrackInfo = true;
		audio.showDialog(2);	
	}
}
