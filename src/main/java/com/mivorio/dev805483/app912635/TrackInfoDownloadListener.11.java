/*
 * Relays a metadata download: onResult passes the result and the item to
 * Audio609962.showTrackInfoOf, and onStatus keeps the HTML on the owner only for result codes -3
 * and -1.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoDownloadListener implements MetadataTask.DownloadListener2 {
	TrackInfoDownloadListener(Audio609962 parent, AudioItem audioItem) {
		owner = parent;
		item = audioItem;
	}
	@Override
	public final void onResult(DownloadResult result) {
		Audio609962.showTrackInfoOf(owner, item, result);
	}

	@Override
	public final void onStatus(String html, int requestedResult) {
		switch (requestedResult) {
		case -3:
		case -1:
			owner.lastBad7Html = html;
		}
	}
	
	private final Audio609962 owner;
	private final AudioItem item;
}
