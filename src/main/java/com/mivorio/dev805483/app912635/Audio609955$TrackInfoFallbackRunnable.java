/*
 * Posted to the activity's handler by Audio609955.onPrepareDialog when an item's asset cannot be
 * opened. It still opens dialog 2 for that item, showing only the item's url and track type, so
 * the user sees the track even though the lookup failed.
 */
package com.mivorio.dev805483.app912635;

final class Audio609955$TrackInfoFallbackRunnable implements Runnable {
	final Audio609955 outer;
	final AudioItem item;
	Audio609955$TrackInfoFallbackRunnable(Audio609955 audio, AudioItem item)
	{
		this.outer = audio;
		this.item = item;
	}
	/**
	 * Follows the same steps as the track-info listener, but without info: every text field is
	 * blanked and playbackPending is set before dialog 2 shows.
	 */
	public final void run() {
		this.outer.removeDialog(3);
		Audio609955.endTrackInfoLookup(this.outer);
		Audio609955.clearPendingTrackInfoItem(this.outer);
		this.outer.trackUrl = this.item.url;
		this.outer.trackTitle = "";
		this.outer.trackArtist = "";
		this.outer.trackAlbum = "";
		this.outer.trackDescription = "";
		this.outer.trackType = this.item.trackType;
		Audio609955.resetTrackInfoScroll(this.outer);
		this.outer.playbackPending = true;
		this.outer.showDialog(2);
	}
}
