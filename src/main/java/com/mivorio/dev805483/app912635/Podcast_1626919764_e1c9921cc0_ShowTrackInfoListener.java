/*
 * Receives the result of a track-info fetch for one item. On success it passes the info and the
 * item to the podcast's showTrackInfo. On an error with code -3 or -1 it records the failing URL
 * in lastBadHtml.
 */
package com.mivorio.dev805483.app912635;

final class Podcast_1626919764_e1c9921cc0_ShowTrackInfoListener implements StreamInfoTask.DownloadListener2
{
	private final Podcast_1626919764_e1c9921cc0 podcast;
	private final AudioItem item;

	Podcast_1626919764_e1c9921cc0_ShowTrackInfoListener(Podcast_1626919764_e1c9921cc0 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo2 info2)
	{
		podcast.showTrackInfo(item, info2);
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		// Any other error code leaves lastBadHtml unchanged and does nothing else.
		if (errorCode == -3 || errorCode == -1)
		{
			podcast.lastBadHtml = url;
		}
	}


}
