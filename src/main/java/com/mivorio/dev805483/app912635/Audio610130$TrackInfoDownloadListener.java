/*
 * Passes the result of a track-info download for one AudioItem to Audio610130.showTrackInfo
 * together with that item. On error it keeps the text in the outer object's lastBadHtml, but only
 * for codes -3 and -1.
 */
package com.mivorio.dev805483.app912635;

/**
 * Download listener bound to one AudioItem. Results are handed to the outer object together with
 * that item.
 */
final class Audio610130$TrackInfoDownloadListener implements Downloader.DownloadListener2 {
	final Audio610130 outer;

	Audio610130$TrackInfoDownloadListener(Audio610130 audio, AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onDownloadResult(DownloadResult downloadresult)
	{
		Audio610130.showTrackInfo(outer, item, downloadresult);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 keep the text in lastBadHtml. All other codes are ignored.
		if(i == -3 || i == -1)
			outer.lastBadHtml = s;
	}

	/**
	 * The item is fixed when the listener is built, so each lookup needs its own listener
	 * instance.
	 */
	final AudioItem item;
}
