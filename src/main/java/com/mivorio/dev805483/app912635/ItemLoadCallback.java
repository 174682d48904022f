/*
 * Passes a download result for one audio item to its owner to show track info; for error codes -3
 * and -1 it stores the returned HTML on the owner and ignores every other code.
 */
package com.mivorio.dev805483.app912635;

final class ItemLoadCallback implements DownloadListener2 {
	final Audio609969 owner;
	final AudioItem item;
	
	ItemLoadCallback(Audio609969 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(final DownloadResult result) { 
		owner.showTrackInfo(item, result);
	};
	
	@Override
	public final void onError(String html, int errorCode) {
		if ((errorCode == -3) || (errorCode == -1)) {
			owner.lastBadHtml = html;
		}
	}
}
