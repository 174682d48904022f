/*
 * Stream-info callback tied to one Audio609955 and one item. A loaded result goes to
 * Audio609955.showTrackInfo with that item. Status codes -1 and -3 store their message in
 * streamErrorMessage, which onPrepareDialog later compares against a stream's uri before fetching
 * again.
 */
package com.mivorio.dev805483.app912635;

final class Audio609955$TrackInfoDownloadListener implements StreamInfoTask.DownloadListener2 {
	
	final Audio609955 outer;
	final AudioItem item;
	
	Audio609955$TrackInfoDownloadListener (Audio609955 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo2 trackInfo2) {
		Audio609955.showTrackInfo(this.outer, this.item, trackInfo2);
	}

	/**
	 * Here len carries a status code. Only -1 and -3 store the message; any other value keeps the
	 * previous one.
	 */
	@Override
	public final void onStatus(String ex, int len) {
		// keep the message for error statuses
		if (len == -3 || 
			len == -1)
			this.outer.streamErrorMessage = ex;
	}
}
