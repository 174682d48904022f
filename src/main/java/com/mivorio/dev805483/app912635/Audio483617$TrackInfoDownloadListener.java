/*
 * Relays a MetadataTask stream lookup for one AudioItem back to Audio483617. The finished result
 * goes to handleDownloadResult with the item. Messages tagged -3 or -1 are stored in
 * downloadErrorMessage, which isDifferentFromLastBad compares against later URLs.
 */
package com.mivorio.dev805483.app912635;

final class Audio483617$TrackInfoDownloadListener implements MetadataTask.DownloadListener2 {
	final Audio483617 outer;
	final AudioItem item;
	
	@Override
	public final void onDownloadComplete(final DownloadResult result) {
		outer.handleDownloadResult(item, result);
	}

	@Override
	public final void onMessage(String msg_, int tag) {
		// Only tags -3 and -1 store the message as the download error; other tags are ignored.
		if(tag == -3 || tag == -1) {
			outer.downloadErrorMessage = msg_;
		}
	}
	
	Audio483617$TrackInfoDownloadListener(final Audio483617 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
}
