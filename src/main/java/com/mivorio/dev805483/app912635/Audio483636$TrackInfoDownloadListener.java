/*
 * Metadata download callback bound to one activity and one item. A finished download goes to the
 * activity's static showTrackInfo with that item, so the result is reported for the item that was
 * asked about.
 */
package com.mivorio.dev805483.app912635;

final class Audio483636$TrackInfoDownloadListener implements MetadataTask.DownloadListener2 {
	final Audio483636 outer;
	final AudioItem item;

	Audio483636$TrackInfoDownloadListener(Audio483636 audio483636, AudioItem audioitem) {
		outer = audio483636;
		item = audioitem;
	}

	@Override
	public final void onDownloaded(DownloadResult downloadresult) {
		Audio483636.showTrackInfo(outer, item, downloadresult);
	}

	@Override
	public final void onDownloadStatus(String s, int i) {
		// Only status codes -3 and -1 store the string in lastBadHtml; every other code is
		// ignored.
		if (i == -3 || i == -1)
			outer.lastBadHtml = s;
	}
}
