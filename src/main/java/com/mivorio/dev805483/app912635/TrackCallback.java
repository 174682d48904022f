package com.mivorio.dev805483.app912635;

final class TrackCallback implements StreamInfoTask.DownloadListener2 {
	final Audio610131 audio;
	final AudioItem   item;
	
	/**
	 * Constructor
	 * 
	 * @param audio The outer instance
	 * @param item The item the track info belongs to
	 */
	TrackCallback(Audio610131 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDownloaded(final TrackInfo2 info) {
		audio.showTrackInfo(item, info);		
	}

	@Override
	public final void onItemError(final String html, final int reason) {
		// Keep the response only for the error codes -3 and -1
		if (reason == -3 || reason == -1) 
		{
			audio.lastBadHtml = html;
		}
	}
}
