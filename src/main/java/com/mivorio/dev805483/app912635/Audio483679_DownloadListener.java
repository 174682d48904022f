/*
 * Passes fetched track info for one item to its owner's showTrackInfo. On error status -3 or -1 it
 * records the failing URL in the owner's lastBadHtml.
 */
package com.mivorio.dev805483.app912635;

final class Audio483679_DownloadListener implements TrackInfoFetcher.Listener {
	final Audio483679 owner;
	final AudioItem item;

	Audio483679_DownloadListener(Audio483679 owner, AudioItem item){
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfoResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int status) {
		// Any other status is ignored and leaves lastBadHtml unchanged.
		if (status == -3 || status == -1){
			owner.lastBadHtml = url;
		}
	}
}
