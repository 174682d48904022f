/*
 * A download callback for one AudioItem: stream info goes to the owner's handleStreamInfo together
 * with that item, while an error only records the returned HTML on the owner, and only for result
 * codes -3 and -1.
 */
package com.mivorio.dev805483.app912635;

final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener2 {

	final Audio483603 owner;
	final AudioItem item;

	TrackInfoDownloadListener(final Audio483603 owner, final AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(final StreamInfo streamInfo) {
		owner.handleStreamInfo(item, streamInfo);
	}

	@Override
	public final void onError(final String html, final int resultCode2) {
		if (resultCode2 == -3
			|| resultCode2 == -1) {
			owner.lastBadHtml = html;
		}
	}

}
