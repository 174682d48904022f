package com.mivorio.dev805483.app912635;

/**
 * Hands stream-info downloads for one item to the owner; failures only record a reason.
 */
final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener2 {

	TrackInfoDownloadListener(Podcast_1626919760_41ed7b2bd8 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	final Podcast_1626919760_41ed7b2bd8 owner;
	final AudioItem item;
	
	/** 
	 * This method is called when a download task succeeds in downloading a stream info.
	 */
	@Override
	public final void onDownloadResult(DownloadResult result) {
		
		owner.onStreamInfoDownloaded(item, result);
	
	}

	/** 
	 * This method is called when a download task fails to download an stream info.
	 */
	@Override
	public final void onDownloadFailed(String reason, int responseCode) {
		// only these failure codes keep the reason
		if(responseCode == -3 || responseCode == -1) {
			// Other codes leave lastBadHtml unchanged, and no failure callback reaches the owner.
			owner.lastBadHtml = reason;
		}
	}
	
}
