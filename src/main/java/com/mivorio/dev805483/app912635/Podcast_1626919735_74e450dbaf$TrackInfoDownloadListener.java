/*
 * Passes a stream-info download for one AudioItem back to the outer activity. onDownloaded hands
 * the TrackInfo2, together with the item fixed at construction, to the static showTrackInfo.
 * onError only records html in lastBadHtml and shows nothing itself.
 */
package com.mivorio.dev805483.app912635;

final class Podcast_1626919735_74e450dbaf$TrackInfoDownloadListener implements StreamInfoTask.DownloadListener2
{
	final Podcast_1626919735_74e450dbaf outer;
	final AudioItem item;

	Podcast_1626919735_74e450dbaf$TrackInfoDownloadListener(Podcast_1626919735_74e450dbaf activity, AudioItem item)
	{
		outer = activity;
		this.item = item;
	}

	@Override
	public final void onDownloaded(TrackInfo2 info)
	{
		Podcast_1626919735_74e450dbaf.showTrackInfo(outer, item, info);
	}

	@Override
	public final void onError(String html, int code)
	{
		// Only codes -3 and -1 keep the html in lastBadHtml; all other error codes are ignored.
		if ((code != -3) && (code != -1))
			return;
		outer.lastBadHtml = html;
	}
}
