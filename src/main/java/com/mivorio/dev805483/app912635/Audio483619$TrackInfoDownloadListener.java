/*
 * Callback for one track-info download. It is tied at construction to the activity and to the item
 * asked about, so a result is always reported for that item and not for whatever is selected
 * later.
 */
package com.mivorio.dev805483.app912635;

/**
 * Hands track info for item on to audio. On error it keeps the HTML only for codes -3 and -1.
 */
final class Audio483619$TrackInfoDownloadListener implements StreamInfoTask.DownloadListener2 {
	final AudioItem item;

	final Audio483619 audio;

	Audio483619$TrackInfoDownloadListener(final Audio483619 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 theInfo) {
		audio.onLoadedTrackInfo(item, theInfo);
	}

	@Override
	public final void onError(String html, final int error) {
		// Keep the returned text for these error codes
		if(error == -3 || error == -1)
			audio.lastBadHtml = html;
	}
}
