/*
 * Ties one AudioItem to an Audio483592 screen for a stream lookup, so the TrackInfo2 result
 * reaches showStreamTrackInfo paired with the item it was requested for.
 */
package com.mivorio.dev805483.app912635;

/**
 * Forwards stream track info for one item to showStreamTrackInfo.
 */
final class Audio483592$TrackInfoDownloadListener implements StreamInfoTask.DownloadListener2 {
	final Audio483592 audio;
	/**
	 * Set once per listener, so every lookup needs a fresh instance.
	 */
	final AudioItem item;
	Audio483592$TrackInfoDownloadListener(Audio483592 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo2 info) {
		audio.showStreamTrackInfo(item, info);
	}
	@Override
	public final void onError(String html, int responseCode) {
		// Keep the text for result codes -3 and -1
		if(responseCode == -3 || responseCode == -1) {
			// Any other result code leaves lastHtml unchanged.
			audio.lastHtml = html;
		}
	}
}
