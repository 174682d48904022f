/*
 * Tag lookup callback for one item on Audio609955, used for assets and other items that are not
 * live streams. It turns the result into dialog 2. Url and track type come from the item, and
 * title, artist and album come from the result.
 */
package com.mivorio.dev805483.app912635;

final class Audio609955$TrackInfoLoadedListener implements TrackInfoListener {
	final Audio609955 outer;
	final AudioItem item;
	Audio609955$TrackInfoLoadedListener(Audio609955 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// Dialog 3 is removed first, whether or not info arrived.
		this.outer.removeDialog(3);
		Audio609955.endTrackInfoLookup(this.outer);
		this.outer.trackUrl = this.item.url;
		// With no track info, the text fields are blanked instead of keeping the previous track's
		// values, and playback is still queued.
		if (trackInfo != null) {
			this.outer.trackTitle = trackInfo.title;
			this.outer.trackArtist = trackInfo.artist;
			this.outer.trackAlbum = trackInfo.album;
		}
		else {
			this.outer.trackTitle = "";
			this.outer.trackArtist = "";
			this.outer.trackAlbum = "";
		}
		// trackDescription feeds the shoutcast section of dialog 2, and only stream metadata from
		// showTrackInfo fills it, so tag results always blank it.
		this.outer.trackDescription = "";
		this.outer.trackType = this.item.trackType;
		Audio609955.resetTrackInfoScroll(this.outer);
		this.outer.playbackPending = true;
		Audio609955.clearPendingTrackInfoItem(this.outer);
		
		this.outer.showDialog(2);
	}
}
